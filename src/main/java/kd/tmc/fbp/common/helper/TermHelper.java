package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Terms written as years, months and days, such as 1y6m or 90d.
 */
public class TermHelper {

    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?", Pattern.CASE_INSENSITIVE);

    /** True for a well-formed term; otherwise a tip shows the expected form. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (!term.isEmpty() && TERM.matcher(term).matches()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按“1y2m3d”的格式录入。", "TermHelper_0", "tmc-fbp-common"));
        return false;
    }

    /** The base date plus the term. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        Matcher m = TERM.matcher(term);
        if (!m.matches()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        c.add(Calendar.YEAR, part(m, 1));
        c.add(Calendar.MONTH, part(m, 2));
        c.add(Calendar.DAY_OF_MONTH, part(m, 3));
        return c.getTime();
    }

    private static int part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    /** The term from start to end in whole years, months and days; 0d when end is not later. */
    public static String callTermLargeEqualZore(Date start, Date end) {
        if (!end.after(start)) {
            return "0d";
        }
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        int months = 0;
        while (true) {
            Calendar next = (Calendar) from.clone();
            next.add(Calendar.MONTH, 1);
            if (next.getTime().after(end)) {
                break;
            }
            from = next;
            months++;
        }
        int days = 0;
        while (from.getTime().before(end)) {
            from.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        StringBuilder term = new StringBuilder();
        if (months >= 12) {
            term.append(months / 12).append('y');
        }
        if (months % 12 > 0) {
            term.append(months % 12).append('m');
        }
        if (days > 0 || term.length() == 0) {
            term.append(days).append('d');
        }
        return term.toString();
    }
}
