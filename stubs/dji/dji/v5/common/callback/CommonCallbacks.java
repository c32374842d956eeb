// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.common.callback;

import dji.v5.common.error.IDJIError;

public class CommonCallbacks {
    public interface KeyListener<T> { void onValueChange(T oldValue, T newValue); }
    public interface CompletionCallback { void onSuccess(); void onFailure(IDJIError error); }
    public interface CompletionCallbackWithParam<T> { void onSuccess(T t); void onFailure(IDJIError error); }
    public interface CompletionCallbackWithProgress<T> { void onProgressUpdate(T t); void onSuccess(); void onFailure(IDJIError error); }
}
