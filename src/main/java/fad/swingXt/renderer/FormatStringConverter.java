/*
 * Turns cell values into display strings through an optional java.text.Format, and also holds
 * shared ready-made converters for dates, date-times, documents, byte sizes, numbers, money,
 * booleans and e-mail text. getString(Object, Format) is the common path: null becomes "", the
 * format is tried first, and a value the format rejects falls back to toString(). Some constants
 * create their format lazily in the shared field, and since the constants are static, that format
 * is shared by every caller. The date converters first decode String input through the "date" or
 * "datetime" meta data converter, then may swap in a relative German word or pattern for nearby
 * days.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.swingXt.binding.data.Meta_data;
import fad.util.DateUtil;
import fad.util.Money;

import fusion.lang.Strings;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;

import managed_data.Managed_document;

import org.apache.commons.io.FileUtils;

public abstract class FormatStringConverter implements StringConverter {

	/**
	 * The field is protected so the anonymous subclasses below can fill it in on first use.
	 */
	protected Format format;

	public FormatStringConverter() {
		this(null);
	}

	public FormatStringConverter(Format format) {
		this.format = format;
	}

	public Format getFormat() {
		return format;
	}

	/**
	 * Format.format throws IllegalArgumentException for objects it cannot handle, for example a
	 * String given to a NumberFormat, and toString() is used instead.
	 */
	protected String getString(Object v, Format format) {
		if (v == null)
			return "";
		if (format != null) {
			try {
				return format.format(v);
			} catch (IllegalArgumentException e) {
				// nicht formatierbar: Rückfall auf toString()
			}
		}
		return v.toString();
	}

	public String getString(Object v) {
		return getString(v, format);
	}

	public static final FormatStringConverter DATE_TO_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object v) {
			if (format == null) {
				// The date format of the default locale is created once and kept in the shared
				// field for all later calls.
				format = DateFormat.getDateInstance();
			}
			return super.getString(v);
		}
	};
	public static final FormatStringConverter DATE_TO_NICE_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object v) {
			// A null value becomes Date(0), the epoch, which is formatted like any other date
			// instead of shown empty.
			if (v == null) {
				if (v == null)
					v = new Date(0);
			}

			DateFormat format = DateUtil.getFormatter("dd.MM.yyyy");
			format.setLenient(true);

			if (v instanceof String) {
				Meta_data data = Types.decodeMetaData("date");
				v = data.getConverter().decode(data.getDecodeFormat(),
						v.toString());
			}
			if (v instanceof Date) {
				// The checks run in order: today, yesterday, two days ago, tomorrow. Any other
				// date is formatted as day.month.year.
				if (DateUtil.isSameDay((Date) v, new Date(System.currentTimeMillis()))) {
					return "Heute";
				} else if (DateUtil.isYesterday((Date) v)) {
					return "Gestern";
				} else if (DateUtil.isTwoDaysAgo((Date) v)) {
					return "Vorgestern";
				} else if (DateUtil.isTomorrow((Date) v)) {
					return "Morgen";
				}
			}
			// A decoded value that is not a Date still goes through the formatter, and falls back
			// to toString() if the formatter rejects it.
			return getString(v, format);
		}
	};

	public static final FormatStringConverter DATETIME_TO_NICE_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object v) {
			if (v == null) {
				if (v == null)
					v = new Date(0);
			}

			DateFormat format = DateUtil.getFormatter("dd.MM.yyyy HH:mm");
			format.setLenient(true);

			if (v instanceof String) {
				// An empty string is also turned into the epoch, instead of being handed to the
				// decoder.
				if (Strings.nullToEmpty(v).isEmpty())
					v = new Date(0);
				else {
					Meta_data data = Types.decodeMetaData("datetime");
					v = data.getConverter().decode(data.getDecodeFormat(),
							v.toString());
				}
			}
			if (v instanceof Date) {
				// Relative days keep the time here, so a date from today at 14:30 gives "Heute
				// 14:30"; tomorrow gets no special case and shows the full date and time.
				if (DateUtil.isSameDay((Date) v, new Date(System.currentTimeMillis()))) {
					format = DateUtil.getFormatter("'Heute' HH:mm");
					format.setLenient(true);
				} else if (DateUtil.isYesterday((Date) v)) {
					format = DateUtil.getFormatter("'Gestern' HH:mm");
				} else if (DateUtil.isTwoDaysAgo((Date) v)) {
					format = DateUtil.getFormatter("'Vorgestern' HH:mm");
				}
			}

			return getString(v, format);
		}
	};

	public static final FormatStringConverter DATETIME_TO_SHORT_NICE_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object v) {
			// There is no null check: a null value falls through to getString and gives "".
			DateFormat format = DateUtil.getFormatter("dd.MM.yyyy");
			format.setLenient(true);

			if (v instanceof String) {
				Meta_data data = Types.decodeMetaData("datetime");
				v = data.getConverter().decode(data.getDecodeFormat(),
						v.toString());
			}
			if (v instanceof Date) {
				if (DateUtil.isSameDay((Date) v, new Date(System.currentTimeMillis()))) {
					// For today only the time is shown, for example "09:05".
					format = DateUtil.getFormatter("HH:mm");
					format.setLenient(true);
				} else if (DateUtil.isYesterday((Date) v)) {
					return "Gestern";
				} else if (DateUtil.isTwoDaysAgo((Date) v)) {
					return "Vorgestern";
				} else if (DateUtil.isTomorrow((Date) v)) {
					return "Morgen";
				}
			}

			return getString(v, format);
		}
	};

	public static final FormatStringConverter DOCUMENT_TO_STRING_CONVERTER = new FormatStringConverter() {
		@Override
		public String getStringValue(Object value) {
			// The document is either the value itself or the first element of a non-empty
			// collection; an element that is not a Managed_document makes the cast throw
			// ClassCastException.
			Managed_document doc = null;
			if (value instanceof Managed_document) {
				doc = (Managed_document) value;
			}
			if (value instanceof Collection) {
				if (((Collection) value).size() > 0) {
					doc = (Managed_document) ((Collection) value).iterator()
							.next();
				}
			}
			// A document that is a Caption_supplier shows its caption instead of its string form.
			if (doc instanceof Caption_supplier) {
				return ((Caption_supplier) doc).caption();
			}
			return Strings.nullToEmpty(doc);
		}
	};

	public static final FormatStringConverter DATETIME_TO_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object v) {
			// A date-time with no relative words; String input is decoded first.
			DateFormat format = DateUtil.getFormatter("dd.MM.yyyy HH:mm");
			format.setLenient(true);

			if (v instanceof String) {
				Meta_data data = Types.decodeMetaData("datetime");
				v = data.getConverter().decode(data.getDecodeFormat(),
						v.toString());
			}

			return getString(v, format);
		}
	};

	public static final FormatStringConverter BYTES_TO_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object v) {
			// Only Long values are formatted as sizes, so 2048 gives "2 KB"; an Integer of the
			// same size is shown through Strings.nullToEmpty instead.
			if (v instanceof Long) {
				long byteSize = (long) v;
				return FileUtils.byteCountToDisplaySize(byteSize);
			}
			return Strings.nullToEmpty(v);

		}
	};

	public static final FormatStringConverter NUMBER_TO_STRING_CONVERTER = new FormatStringConverter() {

		private Format float_format;

		@Override
		public String getStringValue(Object v) {
			// The formats are created on first use. A Float always gets two fraction digits,
			// e.g. 1.5 gives "1.50" in an English locale.
			if (format == null) {
				format = NumberFormat.getNumberInstance();
			}
			Format f = format;
			if (v instanceof Float) {
				if (float_format == null) {
					float_format = NumberFormat.getNumberInstance();
					((NumberFormat) float_format).setMinimumFractionDigits(2);
				}
				f = float_format;
			}
			String s = super.getString(v, f);
			// Integer.MAX_VALUE is shown as "unbegrenzt" instead of a number; a Long with that
			// value is formatted normally.
			if (v instanceof Integer && ((int) v == Integer.MAX_VALUE))
				s = "unbegrenzt";
			return s;
		}
	};
	public static final FormatStringConverter MONEY_TO_STRING_CONVERTER = new FormatStringConverter() {

		@Override
		public String getStringValue(Object value) {
			// The value must be a Money or null; any other type makes the cast throw
			// ClassCastException, and null gives null rather than "".
			Money money = (Money) value;
			if (value == null) {
				return null;
			}
			return value.toString();
		}
	};
	public static final StringConverter BOOLEAN_TO_STRING_CONVERTER = new StringConverter() {

		@Override
		public String getStringValue(Object value) {
			// Boolean.valueOf gives true only for the string "true", in any case, so every other
			// string, other types and null all show "Nein".
			boolean b = false;
			if (value != null) {
				if (value instanceof String) {
					b = Boolean.valueOf((String) value);
				} else if (value instanceof Boolean) {
					b = (boolean) value;
				}
			}
			if (b == true) {
				return "Ja";
			} else {
				return "Nein";
			}
		}
	};

	public static final StringConverter NICE_EMAIL_TEXT_CONVERTER = new StringConverter() {

		@Override
		public String getStringValue(Object value) {
			// Each run of characters other than ASCII letters, digits and German umlauts or ß
			// becomes one space, then the ends are trimmed, so "a.b-c" gives "a b c"; a null value
			// throws NullPointerException.
			return value.toString().replaceAll(
					"[^a-zA-Z\\däöüÄÖÜß]+", " ").trim();
		}
	};

}
