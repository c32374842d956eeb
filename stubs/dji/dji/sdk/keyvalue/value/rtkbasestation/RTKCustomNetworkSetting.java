// Stand-in for the DJI Mobile SDK v5 (5.18.0) at test time: same names and signatures as the API jar, own plain code.
package dji.sdk.keyvalue.value.rtkbasestation;

public class RTKCustomNetworkSetting {
    java.lang.String serverAddress;
    java.lang.Integer port;
    java.lang.String userName;
    java.lang.String password;
    java.lang.String mountPoint;
    public RTKCustomNetworkSetting() {}
    public RTKCustomNetworkSetting(java.lang.String serverAddress, java.lang.Integer port, java.lang.String userName, java.lang.String password, java.lang.String mountPoint) { this.serverAddress = serverAddress; this.port = port; this.userName = userName; this.password = password; this.mountPoint = mountPoint; }
    public java.lang.String getServerAddress() { return serverAddress; }
    public void setServerAddress(java.lang.String v) { serverAddress = v; }
    public java.lang.Integer getPort() { return port; }
    public void setPort(java.lang.Integer v) { port = v; }
    public java.lang.String getUserName() { return userName; }
    public void setUserName(java.lang.String v) { userName = v; }
    public java.lang.String getPassword() { return password; }
    public void setPassword(java.lang.String v) { password = v; }
    public java.lang.String getMountPoint() { return mountPoint; }
    public void setMountPoint(java.lang.String v) { mountPoint = v; }
}
