/*
 * Stand-in for the platform SDK's IPlanRowSplit: the extension point that splits a receivable
 * bill's total over its plan (receivable schedule) rows.
 */
package kd.sdk.fi.ar.extpoint.plan;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPlanRowSplit {

    /** The amount of each plan row of the bill, in row order, together making up the total. */
    List<BigDecimal> splitPlanAmounts(DynamicObject bill, BigDecimal total);
}
