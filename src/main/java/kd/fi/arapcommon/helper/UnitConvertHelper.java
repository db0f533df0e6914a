/*
 * Unit conversion of material quantities, by the stored conversion rates (bd_measureunitconv rows:
 * material, unit, base unit, rate) and the precision and rounding of each unit (bd_measureunit
 * fields precision and precisionaccount).
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {

    /** Scale kept for a quantity that has no unit to round it by. */
    private static final int QTY_SCALE = 10;

    private UnitConvertHelper() {
    }

    /**
     * The unit's decimal places; a row without a unit keeps the quantity scale.
     */
    public static int getPrecision(DynamicObject measureUnit) {
        return measureUnit == null ? QTY_SCALE : measureUnit.getInt("precision");
    }

    /**
     * The unit's rounding: precisionaccount "2" rounds up, "3" cuts off, anything else rounds half up.
     */
    public static RoundingMode getPrecisionType(DynamicObject measureUnit) {
        String account = measureUnit == null ? null : measureUnit.getString("precisionaccount");
        if ("2".equals(account)) {
            return RoundingMode.UP;
        }
        if ("3".equals(account)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * Quantity times the unit coefficient (taken as 1 when empty or zero), rounded by the base unit.
     * Example: 2 at coefficient 12 gives 24.
     */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal unitCoefficient, DynamicObject baseUnit) {
        BigDecimal coefficient = unitCoefficient == null || unitCoefficient.signum() == 0 ? BigDecimal.ONE : unitCoefficient;
        return qty.multiply(coefficient).setScale(getPrecision(baseUnit), getPrecisionType(baseUnit));
    }

    /**
     * How many base units one unit holds for the material: 1 for the base unit itself, the stored
     * rate otherwise, null when no rate is stored.
     */
    public static BigDecimal getUnitRateConv(long materialId, long measureUnitId, long baseUnitId) {
        if (measureUnitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        QFilter[] filters = {new QFilter("material", "=", materialId), new QFilter("measureunit", "=", measureUnitId),
            new QFilter("baseunit", "=", baseUnitId)};
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "convrate", filters);
        return conv == null ? null : conv.getBigDecimal("convrate");
    }
}
