/*
 * Stand-in for the platform's description of a bill that trading tax is traced on: the bill's
 * entity, the entry whose rows are taxed, and the fill-back plug-in that takes the results.
 */
package kd.bos.ext.scmc.taxc;

import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;

public class TracingTaxEntity {

    private final String billEntity;

    private final String entryKey;

    private final AbstractTradingTaxFillBackPlugin fillBackPlugin;

    public TracingTaxEntity(String billEntity, String entryKey, AbstractTradingTaxFillBackPlugin fillBackPlugin) {
        this.billEntity = billEntity;
        this.entryKey = entryKey;
        this.fillBackPlugin = fillBackPlugin;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public AbstractTradingTaxFillBackPlugin getFillBackPlugin() {
        return fillBackPlugin;
    }
}
