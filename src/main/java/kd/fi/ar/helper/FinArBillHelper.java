/*
 * Helpers of the receivable bill forms about the counterparty.
 */
package kd.fi.ar.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinArBillHelper {

    private FinArBillHelper() {
    }

    /**
     * For a customer counterparty, the ids of its stored invoice and delivery customers
     * (bd_customer fields invoicecustomerid and delivercustomerid) under the keys invoiceCustomerId
     * and deliverCustomerId, also kept in the page cache under those keys. Any other counterparty
     * gives an empty map.
     */
    public static Map<String, Object> setCustomersToViewCash(IDataModel model, PageCache pageCache) {
        Map<String, Object> customers = new HashMap<>(2);
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        if (asstact == null || !"bd_customer".equals(model.getValue("asstacttype"))) {
            return customers;
        }
        DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), "bd_customer");
        if (customer == null) {
            return customers;
        }
        customers.put("invoiceCustomerId", customer.getLong("invoicecustomerid"));
        customers.put("deliverCustomerId", customer.getLong("delivercustomerid"));
        for (Map.Entry<String, Object> entry : customers.entrySet()) {
            pageCache.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return customers;
    }
}
