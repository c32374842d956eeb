// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.v5.common.error;

/** The stand-in's refusals: a code and the sentence the SDK would describe it with. */
public class StandInError implements IDJIError {
    private final String code, text;
    public StandInError(String code, String text) { this.code = code; this.text = text; }
    public ErrorType errorType() { return ErrorType.values()[0]; }
    public String errorCode() { return code; }
    public String innerCode() { return code; }
    public String hint() { return text; }
    public String description() { return text; }
    public String toString() { return code + ": " + text; }
    public boolean isError(String c) { return code.equals(c); }
}
