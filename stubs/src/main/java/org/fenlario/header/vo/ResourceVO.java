// Stands in for the platform's ResourceVO.
package org.fenlario.header.vo;

public class ResourceVO {
    protected String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
