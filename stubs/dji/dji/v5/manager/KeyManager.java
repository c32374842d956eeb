// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.manager;

import dji.sdk.keyvalue.key.*;
import dji.sdk.keyvalue.value.common.*;
import dji.sdk.keyvalue.value.flightcontroller.*;
import dji.sdk.keyvalue.value.remotecontroller.PairingState;
import dji.sdk.keyvalue.value.camera.GeneratedMediaFileInfo;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.error.StandInError;
import dji.v5.manager.datacenter.media.MediaFile;
import java.util.*;

/** The one connected aircraft and its controller: every key's value lives here. What is set is what
 *  is read back and what listeners hear; actions check the aircraft's state and change it.
 *  Tests set the aircraft's readings through setValue on the same keys (callback may be null). */
public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();
    public static KeyManager getInstance() { return INSTANCE; }

    private final Map<DJIKey<?>, Object> values = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();

    /** The stand-in's own record (not in the SDK): each action done, with its parameter. */
    public final Map<String, Object> acted = new LinkedHashMap<>();

    private static final DJIKey<Boolean> CONNECTED = KeyTools.createKey(FlightControllerKey.KeyConnection);

    @SuppressWarnings("unchecked")
    public synchronized <R> R getValue(DJIKey<R> key) { return (R) values.get(key); }
    public <R> R getValue(DJIKey<R> key, R orElse) { R v = getValue(key); return v == null ? orElse : v; }

    /**
     * Answers at once from the stored map, and a key never set gives a REQUEST_TIMEOUT failure
     * through the callback; the SDK instead asks the aircraft and answers later.
     */
    public <R> void getValue(DJIKey<R> key, CommonCallbacks.CompletionCallbackWithParam<R> cb) {
        R v = getValue(key);
        if (v == null) cb.onFailure(new StandInError("REQUEST_TIMEOUT", "The aircraft didn't answer for " + key.getKeyIdentifier() + "."));
        else cb.onSuccess(v);
    }

    /**
     * In this stub the value is stored, listeners hear it and cb (which may be null here) is
     * called before the method returns, whereas the SDK sends the value to the aircraft and
     * reports the outcome later through the callback.
     */
    public <P> void setValue(DJIKey<P> key, P value, CommonCallbacks.CompletionCallback cb) {
        DJIKey<IntValueConfig> range = KeyTools.createKey(FlightControllerKey.KeyGoHomeHeightRange);
        if (key.equals(KeyTools.createKey(FlightControllerKey.KeyGoHomeHeight)) && getValue(range) != null) {
            IntValueConfig r = getValue(range); int m = (Integer) value;
            if (m < r.getMin() || m > r.getMax()) {
                if (cb != null) cb.onFailure(new StandInError("INVALID_PARAM", "The value is out of range (" + r.getMin() + "-" + r.getMax() + ")."));
                return;
            }
        }
        put(key, value);
        if (key.getKeyIdentifier().equals("KeyNewlyGeneratedMediaFile") && value != null)
            dji.v5.manager.datacenter.MediaDataCenter.standIn().media.add((GeneratedMediaFileInfo) value);
        if (cb != null) cb.onSuccess();
    }

    @SuppressWarnings("unchecked")
    private <T> void put(DJIKey<T> key, T value) {
        Object old;
        List<CommonCallbacks.KeyListener<T>> hear = new ArrayList<>();
        synchronized (this) {
            if (value instanceof Integer && Math.abs((Integer) value) >= 660 && key.getKeyInfo().toString().startsWith("RemoteController."))
                rcEnds.add(key.getKeyIdentifier() + ((Integer) value > 0 ? "+" : "-"));
            old = values.put(key, value);
            for (Object[] l : listeners) if (l[0].equals(key)) hear.add((CommonCallbacks.KeyListener<T>) l[2]);
        }
        for (CommonCallbacks.KeyListener<T> l : hear) l.onValueChange((T) old, value);
    }

    public <R> void performAction(DJIKey.ActionKey<?, R> key, CommonCallbacks.CompletionCallbackWithParam<R> cb) { performAction((DJIKey.ActionKey<Object, R>) key, null, cb); }

    @SuppressWarnings("unchecked")
    public <P, R> void performAction(DJIKey.ActionKey<P, R> key, P param, CommonCallbacks.CompletionCallbackWithParam<R> cb) {
        String id = key.getKeyIdentifier();
        boolean rc = key.getKeyInfo().toString().startsWith("RemoteController.");
        if (!rc && !Boolean.TRUE.equals(getValue(CONNECTED))) {
            cb.onFailure(new StandInError("NOT_CONNECTED", "The aircraft isn't connected."));
            return;
        }
        boolean flying = Boolean.TRUE.equals(getValue(KeyTools.createKey(FlightControllerKey.KeyIsFlying)));
        boolean motors = Boolean.TRUE.equals(getValue(KeyTools.createKey(FlightControllerKey.KeyAreMotorsOn)));
        Object answer = new EmptyMsg();
        switch (id) {
            case "KeyStartGoHome":
                if (!flying) { cb.onFailure(new StandInError("NOT_FLYING", "The aircraft isn't flying.")); return; }
                put(KeyTools.createKey(FlightControllerKey.KeyGoHomeStatus), GoHomeState.RETURNING_TO_HOME);
                break;
            case "KeyHomeLocationUsingCurrentRemoteControllerLocation":
                put(KeyTools.createKey(FlightControllerKey.KeyHomeLocation), (LocationCoordinate2D) param);
                put(KeyTools.createKey(FlightControllerKey.KeyIsHomeLocationSet), true);
                break;
            case "KeyRebootDevice":
            case "KeyStartIMUCalibration":
                if (motors) { cb.onFailure(new StandInError("MOTORS_ON", "Turn the motors off first.")); return; }
                if (id.equals("KeyStartIMUCalibration"))
                    put(KeyTools.createKey(FlightControllerKey.KeyIMUCalibrationInfo), new IMUCalibrationInfo(null, IMUCalibrationState.CALIBRATING, 0,
                        new ArrayList<>(Arrays.asList(IMUCalibrationOrientation.values())), new ArrayList<>()));
                break;
            case "KeyRequestPairing":
                put(KeyTools.createKey(RemoteControllerKey.KeyPairingStatus), PairingState.PAIRING); break;
            case "KeyStopPairing":
                put(KeyTools.createKey(RemoteControllerKey.KeyPairingStatus), PairingState.UNPAIRED); break;
            case "KeyMultiControlRequestPairing":
                put(KeyTools.createKey(RemoteControllerKey.KeyMultiControlChannel), (MultiControlChannel) param); break;
            case "KeyRcCalibrateChannels":
                answer = rcCalibrate((dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState) param); break;
            case "KeyGimbalReset":
            case "KeyRotateByAngle": {
                DJIKey<Attitude> g = KeyTools.createKey(dji.sdk.keyvalue.key.GimbalKey.KeyGimbalAttitude, key.getComponentIndex());
                Attitude was = getValue(g);
                double pitch = param instanceof dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation
                    ? ((dji.sdk.keyvalue.value.gimbal.GimbalAngleRotation) param).getPitch() : 0.0;
                put(g, new Attitude(pitch, 0.0, id.equals("KeyGimbalReset") || was == null ? 0.0 : was.getYaw()));
                break;
            }
            case "KeyFineTuneRollInDegrees":
            case "KeyFineTunePitchInDegrees":
            case "KeyFineTuneYawInDegrees": {
                // Each fine-tune step adds to that axis's total.
                DJIKey<Double> total = KeyTools.createKey(id.equals("KeyFineTuneRollInDegrees") ? GimbalKey.KeyFineTuneRollTotalDegree
                    : id.equals("KeyFineTunePitchInDegrees") ? GimbalKey.KeyFineTunePitchTotalDegree : GimbalKey.KeyFineTuneYawTotalDegree, key.getComponentIndex());
                Double was = getValue(total);
                put(total, (was == null ? 0.0 : was) + (Double) param);
                break;
            }
            case "KeyStartSimulator": {
                if (motors) { cb.onFailure(new StandInError("MOTORS_ON", "Turn the motors off first.")); return; }
                SimulatorInitializationSettings at = (SimulatorInitializationSettings) param;
                put(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D), new LocationCoordinate3D(at.getLatitude(), at.getLongitude(), 0.0));
                put(KeyTools.createKey(FlightControllerKey.KeyGPSSatelliteCount), at.getSatelliteCount());
                put(KeyTools.createKey(FlightControllerKey.KeyIsSimulatorStarted), true);
                break;
            }
            case "KeyStopSimulator":
                if (flying) { cb.onFailure(new StandInError("FLYING", "Land the aircraft first.")); return; }
                put(KeyTools.createKey(FlightControllerKey.KeyIsSimulatorStarted), false);
                break;
            case "KeyConfirmLanding":
                if (!Boolean.TRUE.equals(getValue(KeyTools.createKey(FlightControllerKey.KeyIsLandingConfirmationNeeded)))) {
                    cb.onFailure(new StandInError("NOT_SUPPORTED_NOW", "The aircraft isn't waiting for a landing confirmation.")); return;
                }
                put(KeyTools.createKey(FlightControllerKey.KeyIsLandingConfirmationNeeded), false);
                break;
            case "KeyLookAt":
                if (!flying) { cb.onFailure(new StandInError("NOT_FLYING", "The aircraft isn't flying.")); return; }
                break;
            case "KeyStartShootPhoto":
            case "KeyStartRecord":
            case "KeyStopRecord": {
                int at = key.getComponentIndex();
                dji.sdk.keyvalue.value.camera.CameraMode mode = getValue(KeyTools.createKey(CameraKey.KeyCameraMode, at));
                boolean video = mode == dji.sdk.keyvalue.value.camera.CameraMode.VIDEO_NORMAL;
                DJIKey<Boolean> rec = KeyTools.createKey(CameraKey.KeyIsRecording, at);
                boolean recording = Boolean.TRUE.equals(getValue(rec));
                if (id.equals("KeyStartShootPhoto") == video) { cb.onFailure(new StandInError("CAMERA_MODE", "The camera is in the other mode.")); return; }
                if (id.equals("KeyStopRecord") != recording) { cb.onFailure(new StandInError("CAMERA_BUSY", recording ? "The camera is recording." : "The camera isn't recording.")); return; }
                if (!id.equals("KeyStartRecord")) {
                    java.util.Calendar c = java.util.Calendar.getInstance();
                    setValue(KeyTools.createKey(CameraKey.KeyNewlyGeneratedMediaFile, at), new GeneratedMediaFileInfo(
                        video ? dji.sdk.keyvalue.value.camera.MediaFileType.MP4 : dji.sdk.keyvalue.value.camera.MediaFileType.JPEG,
                        dji.v5.manager.datacenter.MediaDataCenter.standIn().media.size() + 1,
                        new dji.sdk.keyvalue.value.camera.DateTime(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH),
                            c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.SECOND))), null);
                }
                if (video) put(rec, id.equals("KeyStartRecord"));
                break;
            }
            default:
                break;
        }
        acted.put(id, param);
        cb.onSuccess((R) answer);
    }

    public <R> void listen(DJIKey<R> key, Object holder, CommonCallbacks.KeyListener<R> l) { listen(key, holder, false, l); }
    public <R> void listen(DJIKey<R> key, Object holder, boolean getOnce, CommonCallbacks.KeyListener<R> l) {
        synchronized (this) { listeners.add(new Object[]{key, holder, l}); }
        if (getOnce) { R v = getValue(key); if (v != null) l.onValueChange(null, v); }
    }
    public synchronized void cancelListen(DJIKey<?> key, Object holder) { listeners.removeIf(l -> l[0].equals(key) && l[1] == holder); }
    public synchronized void cancelListen(DJIKey<?> key) { listeners.removeIf(l -> l[0].equals(key)); }
    public synchronized void cancelListen(Object holder) { listeners.removeIf(l -> l[1] == holder); }

    /** Stick and dial ends (key and sign) reached since the controller recorded the centre. */
    private final Set<String> rcEnds = new HashSet<>();

    /** The controller's calibration: the centre clears the ends seen; LIMITVALUE holds until the
     *  four sticks and two dials have each been to both ends, then EXIT; EXIT ends at NORMAL. */
    private synchronized dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState rcCalibrate(dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState asked) {
        switch (asked) {
            case RECORDCENTER: rcEnds.clear(); return asked;
            case LIMITVALUE: return rcEnds.size() >= 12 ? dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState.EXIT : asked;
            case EXIT: return dji.sdk.keyvalue.value.remotecontroller.RcCalibrateState.NORMAL;
            default: return asked;
        }
    }
}
