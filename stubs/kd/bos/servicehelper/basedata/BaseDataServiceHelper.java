/*
 * Stand-in of the platform's base-data service: exchange rates stored as
 * bd_exrate exctable:bd_exratetable orgcur:bd_currency cur:bd_currency excval:BigDecimal.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The date argument is ignored in this stub, so it returns the first stored rate for the pair;
     * the platform looks up the rate in force on that date.
     */
    public static BigDecimal getExchangeRate(Long exchangeTableId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("exctable", "=", exchangeTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", targetCurrencyId);
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval", filter.toArray());
        return rate == null ? null : rate.getBigDecimal("excval");
    }
}
