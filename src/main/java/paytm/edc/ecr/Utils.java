/*
 * Small time and stack-trace helpers. The flows use DateTimeNowToString to timestamp each log
 * line.
 */
package paytm.edc.ecr;

import java.text.SimpleDateFormat;
import java.util.Date;

public  class Utils {

    public static String DateTimeNowToString(String format){
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat simpleFormatter = new SimpleDateFormat(format);
        return simpleFormatter.format(new Date());
    }

    public static long DateTimeNow(){

        return System.currentTimeMillis();
    }

    public static String getStackTraceString(Exception ex){
        StackTraceElement[] elements = ex.getStackTrace();
        StringBuilder message =  new StringBuilder("");
        // Collects only the frames, one per line, without the exception message or any cause.
        for(StackTraceElement element : elements) {
            message.append(element + "\n");
        }

        return message.toString();
    }
}
