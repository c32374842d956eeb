// Lists and saves routes kept on this controller through window.CockpitNative.
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var q = new URLSearchParams(location.search);
  if (q.get('at')) $('points').placeholder = q.get('at') + ',40';
  function call(f, a, b) {
    try { return JSON.parse(window.CockpitNative[f](a, b)); } catch (e) { return { ok: false, error: String(e) }; }
  }
  function metres(a, b) {
    var r = Math.PI / 180, dLat = (b.lat - a.lat) * r, dLng = (b.lng - a.lng) * r;
    var h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(h));
  }
  function list() {
    var r = call('routes'), ul = $('list');
    ul.innerHTML = '';
    (r.routes || []).forEach(function (row) {
      var li = document.createElement('li'), del = document.createElement('a');
      li.textContent = row.name + ' (' + row.type + ') ';
      del.textContent = 'delete'; del.href = '#';
      del.onclick = function () { call('remove', row.id); list(); return false; };
      li.appendChild(del); ul.appendChild(li);
    });
  }
  $('save').onclick = function () {
    var pts = $('points').value.split('\n').map(function (l) { return l.split(',').map(Number); })
      .filter(function (p) { return p.length >= 2 && !isNaN(p[0]) && !isNaN(p[1]); });
    var saved = call('save', JSON.stringify({ name: $('name').value, type: $('type').value,
      taps: pts.map(function (p) { return [p[0], p[1]]; }) }));
    if (!saved.ok) { $('note').textContent = saved.error; return; }
    var points = pts.map(function (p) {
      var o = { lat: p[0], lng: p[1], h: isNaN(p[2]) ? 40 : p[2], photo: true };
      if (p.length >= 5 && !isNaN(p[3]) && !isNaN(p[4])) o.poi = [p[3], p[4], isNaN(p[5]) ? 0 : p[5]];
      return o;
    });
    // The totals the route's card shows: length along the points, time at the speed, photos, height.
    var speed = Number($('speed').value), length = 0;
    for (var i = 1; i < points.length; i++) length += metres(points[i - 1], points[i]);
    var put = call('put', saved.id, JSON.stringify({ speed: speed, points: points, length_m: length,
      minutes: speed > 0 ? length / speed / 60 : 0, photos: points.length,
      height: Math.max.apply(null, points.map(function (p) { return p.h; })) }));
    $('note').textContent = put.ok ? 'Saved.' : put.error;
    list();
  };
  list();
})();
