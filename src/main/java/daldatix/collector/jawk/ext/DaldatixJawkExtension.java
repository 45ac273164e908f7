/*
 * Adds two AWK functions to Jawk, date and datetime, which turn calendar fields into Unix epoch
 * seconds in the JVM default time zone. The fields are converted to integers first, then validated
 * and combined by Joda-Time.
 */
package daldatix.collector.jawk.ext;

import org.sentrysoftware.jawk.NotImplementedError;
import org.sentrysoftware.jawk.ext.AbstractExtension;
import org.sentrysoftware.jawk.ext.JawkExtension;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class DaldatixJawkExtension extends AbstractExtension implements JawkExtension {

    @Override
    public String getExtensionName() {
        return "daldatix extended AWK support";
    }

    @Override
    public String[] extensionKeywords() {
        return new String[] {"date", "datetime" };
    }

    @Override
    public Object invoke(String keyword, Object[] args) {
        switch (keyword) {
            case "date": {
                checkNumArgs(args, 3);
                LocalDate localDate = new LocalDate(
                        toInteger(args[0]),
                        toInteger(args[1]),
                        toInteger(args[2])
                );

                // Takes midnight in the default zone, and integer division drops the milliseconds.
                // For example, date(1970,1,2) in a UTC zone gives 86400.
                return localDate.toDateTimeAtStartOfDay().getMillis() / 1000;
            }
            case "datetime": {
                checkNumArgs(args, 6);
                // Arguments are year, month, day, hour, minute and second, in that order.
                // toDateTime interprets them in the default zone.
                LocalDateTime localDateTime = new LocalDateTime(
                        toInteger(args[0]),
                        toInteger(args[1]),
                        toInteger(args[2]),
                        toInteger(args[3]),
                        toInteger(args[4]),
                        toInteger(args[5])
                );

                return localDateTime.toDateTime().getMillis() / 1000;
            }
            default: {
                // Any keyword outside extensionKeywords reaches here.
                throw new NotImplementedError(keyword);
            }
        }
    }

    /**
     * Numbers are truncated by intValue, so 3.9 becomes 3. Anything else is trimmed and parsed, so
     * " 12 " becomes 12, while non-numeric text throws NumberFormatException.
     */
    private Integer toInteger(Object o) throws NumberFormatException {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        else {
            return Integer.parseInt(o.toString().trim());
        }
    }
}
