/*
 * Layer subclass whose registerObjects, initialize and destroy overrides are all empty, so each
 * call does nothing.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Layer;

public class SolutionLayer extends Layer {
    @Override
    public void registerObjects() {

    }

    @Override
    public void initialize() {

    }

    @Override
    public void destroy() {

    }
}
