// Stands in for the platform's management-node HA information.
package org.fenlario.utils.zsha2;

public class ZSha2Info {
    private String peerip;
    private Integer peerport;
    private String dbvip;
    private String execUser;

    public String getPeerip() {
        return peerip;
    }

    public Integer getPeerport() {
        return peerport;
    }

    public String getDbvip() {
        return dbvip;
    }

    public String getExecUser() {
        return execUser;
    }
}
