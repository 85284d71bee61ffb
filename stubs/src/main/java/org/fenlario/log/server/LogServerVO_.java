// Stands in for the platform's LogServerVO attribute names.
package org.fenlario.log.server;

import org.fenlario.header.vo.ResourceVO_;

public class LogServerVO_ extends ResourceVO_ {
    public static final String category = "category";
}
