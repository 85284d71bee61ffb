// Stands in for the platform's ResourceVO attribute names.
package org.fenlario.header.vo;

public class ResourceVO_ {
    public static final String uuid = "uuid";
}
