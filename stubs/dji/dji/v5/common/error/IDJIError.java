// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.common.error;

public interface IDJIError {
    ErrorType errorType();
    String errorCode();
    String innerCode();
    String hint();
    String description();
    String toString();
    boolean isError(String code);
}
