/*
 * The default split of a receivable bill's total over its plan rows: each row takes its share
 * (planrate, in percent) of the total, and the last row takes what is left.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class PlanRowSplitService implements IPlanRowSplit {

    private static final PlanRowSplitService INSTANCE = new PlanRowSplitService();

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static PlanRowSplitService getInstance() {
        return INSTANCE;
    }

    @Override
    public List<BigDecimal> splitPlanAmounts(DynamicObject bill, BigDecimal total) {
        DynamicObjectCollection planRows = bill.getDynamicObjectCollection("planentity");
        List<BigDecimal> amounts = new ArrayList<>();
        BigDecimal rest = total;
        for (int i = 0; i < planRows.size(); i++) {
            BigDecimal amount = i == planRows.size() - 1 ? rest
                    : total.multiply(planRows.get(i).getBigDecimal("planrate")).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            amounts.add(amount);
            rest = rest.subtract(amount);
        }
        return amounts;
    }
}
