// Stand-in for the DB2 core database: an H2 connection in DB2 mode that supplies what H2 lacks of
// DB2's SQL. Labeled durations are rewritten to H2 intervals when a statement is prepared, DAYS,
// FLOAT, DECFLOAT, DATE and YEAR(date - date) become the functions below, and a CAST to DECIMAL
// truncates as DB2's does.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Db2OnH2 {

	private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);

	/** "- 1 Day", "+ 6 MONTHS", "- ? DAYS", "- DAY(ENV.POSTING_DATE) DAYS". */
	private static final Pattern DURATION = Pattern.compile(
			"([+-])\\s*(\\?|\\d+|[A-Za-z_][\\w.]*\\s*\\([^()]*\\))\\s*(DAY|MONTH|YEAR)S?\\b(?!\\s*\\()",
			Pattern.CASE_INSENSITIVE);

	/** DB2's YEAR(date1 - date2): the whole years between the two dates. */
	private static final Pattern YEARS_BETWEEN = Pattern.compile(
			"\\bYEAR\\s*\\(\\s*([A-Za-z_][\\w.]*)\\s*-\\s*([A-Za-z_][\\w.]*)\\s*\\)", Pattern.CASE_INSENSITIVE);

	private static final Pattern FUNCTION = Pattern.compile("\\b(DAYS|FLOAT|DECFLOAT|DATE)\\s*\\(",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern CAST = Pattern.compile("\\bCAST\\s*\\(", Pattern.CASE_INSENSITIVE);

	private static final Pattern AS_DECIMAL = Pattern.compile("\\s+AS\\s+DECIMAL\\s*\\(\\s*\\d+\\s*,\\s*(\\d+)\\s*\\)\\s*$",
			Pattern.CASE_INSENSITIVE);

	private static final String[][] ALIASES = { { "DB2_DAYS", "days" }, { "DB2_FLOAT", "toFloat" },
			{ "DB2_DECFLOAT", "toDecfloat" }, { "DB2_DATE", "toDate" }, { "DB2_YEARS_BETWEEN", "yearsBetween" } };

	private Db2OnH2() {
	}

	public static Connection connect(String url) throws SQLException {
		Connection connection = DriverManager.getConnection(url);
		try (Statement stmt = connection.createStatement()) {
			stmt.execute("SET MODE DB2");
			stmt.execute("SET NON_KEYWORDS VALUE, DATE, TRANSACTION");
			for (String[] alias : ALIASES) {
				stmt.execute("CREATE ALIAS IF NOT EXISTS " + alias[0] + " FOR '" + Db2OnH2.class.getName() + "."
						+ alias[1] + "'");
			}
		}
		return (Connection) Proxy.newProxyInstance(Db2OnH2.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("prepareStatement") && args[0] instanceof String) {
						args[0] = rewrite((String) args[0]);
					}
					try {
						return method.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/** Turns DB2's SQL into H2's. */
	public static String rewrite(String sql) {
		sql = replace(DURATION, sql, m -> m.group(1) + " CAST(" + m.group(2) + " AS INT) * INTERVAL '1' "
				+ m.group(3).toUpperCase(Locale.ROOT));
		sql = replace(YEARS_BETWEEN, sql, m -> "DB2_YEARS_BETWEEN(" + m.group(1) + ", " + m.group(2) + ")");
		sql = replace(FUNCTION, sql, m -> "DB2_" + m.group(1).toUpperCase(Locale.ROOT) + "(");
		return truncateDecimalCasts(sql);
	}

	/** DB2 drops the digits past a DECIMAL's scale where H2 rounds them: CAST(x AS DECIMAL(p,s)) gets TRUNC(x, s). */
	private static String truncateDecimalCasts(String sql) {
		List<Integer> opens = new ArrayList<Integer>();
		Matcher cast = CAST.matcher(sql);
		while (cast.find()) {
			opens.add(cast.end() - 1);
		}
		// From the last CAST back, so that each one's opening parenthesis keeps its place.
		for (int i = opens.size() - 1; i >= 0; i--) {
			int open = opens.get(i);
			int close = closingParenthesis(sql, open);
			Matcher type = AS_DECIMAL.matcher(sql.substring(open + 1, close));
			if (type.find()) {
				int as = open + 1 + type.start();
				sql = sql.substring(0, open + 1) + "TRUNC(" + sql.substring(open + 1, as) + ", " + type.group(1) + ")" + sql.substring(as);
			}
		}
		return sql;
	}

	private static int closingParenthesis(String sql, int open) {
		int depth = 0;
		boolean quoted = false;
		for (int i = open; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth == 0) {
				return i;
			}
		}
		return sql.length();
	}

	private static String replace(Pattern pattern, String sql, Function<Matcher, String> replacement) {
		Matcher matcher = pattern.matcher(sql);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement.apply(matcher)));
		}
		return matcher.appendTail(out).toString();
	}

	/** Days since 0001-01-01, that day being day 1, so a difference counts days. */
	public static Long days(LocalDate date) {
		return date == null ? null : date.toEpochDay() - DAY_ONE.toEpochDay() + 1;
	}

	public static Double toFloat(Double value) {
		return value;
	}

	public static BigDecimal toDecfloat(BigDecimal value) {
		return value;
	}

	public static LocalDate toDate(String text) {
		return text == null ? null : LocalDate.parse(text.trim());
	}

	public static Integer yearsBetween(LocalDate later, LocalDate earlier) {
		return later == null || earlier == null ? null : Period.between(earlier, later).getYears();
	}
}
