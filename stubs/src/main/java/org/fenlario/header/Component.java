// Stands in for the platform's Component: started and stopped with the management node.
package org.fenlario.header;

public interface Component {
    boolean start();

    boolean stop();
}
