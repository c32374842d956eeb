// Lists and saves routes kept on this controller through window.CockpitNative.
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var q = new URLSearchParams(location.search);
  if (q.get('at')) $('points').placeholder = q.get('at') + ',40';
  function call(f, a, b) {
    try { return JSON.parse(window.CockpitNative[f](a, b)); } catch (e) { return { ok: false, error: String(e) }; }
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
    var put = call('put', saved.id, JSON.stringify({ speed: Number($('speed').value),
      points: pts.map(function (p) { return { lat: p[0], lng: p[1], h: isNaN(p[2]) ? 40 : p[2], photo: true }; }) }));
    $('note').textContent = put.ok ? 'Saved.' : put.error;
    list();
  };
  list();
})();
