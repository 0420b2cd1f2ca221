// Stand-in for the treasury framework's small business helpers: id lists as text, Base64, exchange rates (own rate table).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.host.Db;

public class TmcBusinessBaseHelper {
    public static String toBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        return rate(fromCurrencyId, toCurrencyId, orgId, date);
    }

    public static BigDecimal getExchangeRateNew(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        return rate(fromCurrencyId, toCurrencyId, orgId, date);
    }

    // The latest rate in force on the date, the org's own before the shared one (org 0); the reverse pair is inverted.
    private static BigDecimal rate(Long from, Long to, Long orgId, Date date) {
        if (from.equals(to)) {
            return BigDecimal.ONE;
        }
        List<Map<String, Object>> rows = Db.query("select ffromcurrencyid, frate from t_fbp_exrate where (forgid = ? or forgid = 0) "
                + "and ((ffromcurrencyid = ? and ftocurrencyid = ?) or (ffromcurrencyid = ? and ftocurrencyid = ?)) and feffectdate <= ? "
                + "order by forgid desc, feffectdate desc", orgId == null ? 0L : orgId, from, to, to, from,
                new java.sql.Date((date == null ? new Date() : date).getTime()));
        if (rows.isEmpty()) {
            return null;
        }
        BigDecimal rate = (BigDecimal) rows.get(0).get("frate");
        return from.equals(((Number) rows.get(0).get("ffromcurrencyid")).longValue()) ? rate
                : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }
}
