package com.belnelia.ringtonemaker.utils;

import a.c.a.b;
import a.e.d;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.belnelia.ringtonemaker.Application.MyApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public final class MediaUtilsKt {
    public static final String formatHoursPrefix(int hours)
    {
        // Zero hours gives an empty prefix, so short durations print as mm:ss only. Hours are
        // never padded.
        if (hours != 0)
        {
            return (((hours)) + ":");
        }
        else return "";
    }

    // Left-pads value with zeros up to requiredWidth digits.
    private static final String zeroPad(int value, int requiredWidth)
    {
        String prefix = "";
        // Values already at or past the width come back unchanged. A minus sign counts toward the
        // length.
        if (String.valueOf(value).length() >= requiredWidth)
            return String.valueOf(value);
        else
        {
            int i = 1;
            int end = requiredWidth-String.valueOf(value).length();

            // Appends exactly end zeros. For example, value 5 at width 2 gives "05".
            if (i <= end)
            {
                do
                {
                    prefix += "0";
                }
                while (i++ != end);
            }

            return prefix + String.valueOf(value);
        }
    }

    // Formats a millisecond count as [h:]mm:ss.
    public static final String formatDuration(String millis) {
      b.b(millis, "$receiver");
      // Example: "3725000" is 3725 s, which gives 1 hour, 62%60 = 2 minutes and 3725%60 = 5
      // seconds, printed as "1:02:05". Input that is not an int-range number throws from parseInt.
      return formatHoursPrefix(Integer.parseInt(millis)/1000/60/60)+zeroPad(Integer.parseInt(millis)/1000/60%60, 2)+":"+zeroPad(Integer.parseInt(millis)/1000%60, 2);
    }

    public static final byte[] readBytes(File file) {
     b.b(file, "file");
     // The buffer is sized from the file length cast to int. A missing or empty file yields an
     // empty array.
     byte [] bytes = new byte[(int) file.length()];

      try {
          BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
          buf.read(bytes, 0, bytes.length);
          buf.close();
      } catch (Throwable e) {
          e.printStackTrace();
      }

        return bytes;
    }

    public static final String extractFileName(String receiver) {
        b.b(receiver, "$receiver");
        // The +1 keeps the '/' itself out of the returned name.
        return receiver.substring(d.a((CharSequence) receiver, '/', 0, false, 6, (Object) null) + 1, d.a((CharSequence) receiver, '.', 0, false, 6, (Object) null));
    }

    public static final String getExtensionWithDot(String receiver) {
        b.b(receiver, "$receiver");
        // The start index is the '.' position itself, so the dot is kept.
        String substring = receiver.substring(d.a((CharSequence) receiver, '.', 0, false, 6, (Object) null));
        b.a(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }

    public static final String getPathFromSlash(String receiver) {
        b.b(receiver, "$receiver");
        // The result starts at the '/' position, so the slash is kept.
        String substring = receiver.substring(d.a((CharSequence) receiver, '/', 0, false, 6, (Object) null));
        b.a(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }

    public static final String getMimeType(String path) {
        b.b(path, "$receiver");

        if (d.a((CharSequence) path, (CharSequence) ".doc", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".docx", false, 2, (Object) null)) {
            return "application/msword";}
            else if (d.a((CharSequence) path, (CharSequence) ".pdf", false, 2, (Object) null)) {
                return "application/pdf";
            }
        else if (d.a((CharSequence) path, (CharSequence) ".ppt", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".pptx", false, 2, (Object) null)) {
            return "application/vnd.ms-powerpoint";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".xls", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".xlsx", false, 2, (Object) null)) {
            return "application/vnd.ms-excel";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".zip", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".rar", false, 2, (Object) null)) {
            return "application/x-wav";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".rtf", false, 2, (Object) null)) {
            return "application/rtf";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".wav", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".mp3", false, 2, (Object) null)) {
            return "audio/x-wav";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".gif", false, 2, (Object) null)) {
            return "image/gif";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".jpg", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".jpeg", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".png", false, 2, (Object) null)) {
            return "image/jpeg";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".txt", false, 2, (Object) null)) {
            return "text/plain";
        }
        else if (d.a((CharSequence) path, (CharSequence) ".3gp", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".mpg", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".mpeg", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".mpe", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".mp4", false, 2, (Object) null) || d.a((CharSequence) path, (CharSequence) ".avi", false, 2, (Object) null)) {
            return "video/*";
        }
        else return "*/*";
    }


    public static final boolean setAsRingtone(String path){
    b.b(path, "path");
        try
        {
            // Before API 23 writing system settings needs no runtime grant. From 23 on, canWrite
            // gates it.
            if ((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(MyApp.Companion.getInstance()))
            {
                RingtoneManager.setActualDefaultRingtoneUri(MyApp.Companion.getInstance(), RingtoneManager.TYPE_RINGTONE, Uri.parse("file://"+path));
                return true;
            }
            else
            {
                // No write-settings permission yet: open the system screen where the user can grant it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + MyApp.Companion.getInstance().getPackageName()));
                android.support.v4.content.ContextCompat.startActivity(MyApp.Companion.getInstance(), intent, null);
                // False here means the ringtone was not set. The caller can retry after the user
                // grants access.
                return false;
            }
        } catch (Exception e)
        {
            // Any exception is reported to the caller only as false.
            e.printStackTrace();
            return false;
        }
    }
}
