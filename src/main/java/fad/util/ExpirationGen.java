/*
 * Writes a license string to a properties file: main takes a major.minor version, a destination
 * path and an optional end date; create packs day, month, year and version into five bytes,
 * encrypt shifts them by their own checksum and appends it, and the hex result is stored under
 * ima.license.
 */
package fad.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class ExpirationGen {

    private static String key = "";

    public static void main(String[] args) {

        Calendar c = null;
        try {
            // An unparsable third argument is swallowed here and falls back to the default date
            // below.
            if (args.length == 3) {
                Date d = DateUtil.parseDate("dd.MM.yyyy", args[2]);
                c = Calendar.getInstance();
                c.setTime(d);
            }
        } catch (Exception e) {
        }

        if (c == null) {
            // Default end date: day 1 of the month three months ahead of the current one.
            c = Calendar.getInstance();
            c.add(Calendar.MONTH, 3);
            c.set(Calendar.DATE, 1);
        }
        String d_s = DateUtil.formatZeit("dd.MM.yyyy", c.getTime());
        System.out.println("version: " + args[0]);
        System.out.println(d_s);

        try {
            String string = ExpirationGen.create(key.getBytes(), c.getTime(), args[0]);

            System.out.println(string);

            Properties p = new Properties();
            p.put("ima.license", string);

            File f = new File(args[1]);
            System.out.println("destination: " + f.getAbsolutePath());
            p.store(new FileOutputStream(f), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String create(byte[] encr_key, Date enddate, String version)
    throws Exception
    {
        if(null==encr_key || 0==encr_key.length) throw new IllegalArgumentException("encryption key missing");
        if(null==enddate) throw new IllegalArgumentException("license enddate missing");
        if(null==version || 0==version.length()) throw new IllegalArgumentException("license version missing");
        
        return StringUtil.encode_hex_string(encrypt(packBytes(enddate, version).getBytes()));
    }

    private static byte[] encrypt(byte[] byte_array) throws Exception 
    {
        // Java's % keeps the sign, so with negative bytes modsum can be negative. Example: bytes
        // 1, 5, 25, 3, 2 sum to 36, giving outputs 37, 41, 61, 39, 38 and a final 36.
        int sum = 0, modsum;
        byte[] out_bytes = new byte[6];

        for (int k = 0; k < 5; k++) {
            sum += byte_array[k];
        }

        modsum = sum%256;

        for (int k = 0; k < 5; k++) {
            out_bytes[k] = Integer.valueOf((byte_array[k] + modsum) % 256).byteValue();
        }

        // the last byte carries the checksum
        out_bytes[5] = Integer.valueOf(modsum).byteValue();

        return out_bytes;
    }

    private static String packBytes(Date crurent_date, String version) throws Exception {
        byte[] arr = new byte[5];

        // The version must contain a dot; without one, substring throws, and each part must be an
        // integer.
        int pos = version.indexOf('.');
        arr[3] = Integer.valueOf(version.substring(0, pos)).byteValue();
        arr[4] = Integer.valueOf(version.substring(pos + 1, version.length())).byteValue();


        arr[0] = Integer.valueOf(crurent_date.getDate()).byteValue();
        // getMonth is zero-based and getYear counts from 1900, so the stored month runs 0 to 11
        // and the year is taken as years since 1900 minus 100.
        arr[1] = Integer.valueOf(crurent_date.getMonth()).byteValue();
        arr[2] = Integer.valueOf(crurent_date.getYear() - 100).byteValue();

        System.err.println(StringUtil.encode_hex_string(arr));

        return new String(arr);
    }
}
