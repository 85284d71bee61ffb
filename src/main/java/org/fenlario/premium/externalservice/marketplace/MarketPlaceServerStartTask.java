/*
 * Thread task that starts the marketplace server instance the factory already holds; the factory
 * submits it once the management node is ready.
 */
package org.fenlario.premium.externalservice.marketplace;

import org.fenlario.core.thread.Task;

class MarketPlaceServerStartTask implements Task<Void> {
    final MarketPlaceServerFactory factory;

    MarketPlaceServerStartTask(MarketPlaceServerFactory factory) {
        this.factory = factory;
    }

    @Override
    public String getName() {
        return "Management node joins, start marketplace server.";
    }

    @Override
    public Void call() throws Exception {
        return startMarketPlaceServer();
    }

    private Void startMarketPlaceServer() {
        // Requires factory.start() to have set marketplaceInstance beforehand.
        factory.marketplaceInstance.start();
        return null;
    }
}
