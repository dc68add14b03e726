/*
 * Keeps only the part of the entered text before its first newline, and returns null when there is
 * none, which lets the text through unchanged.
 */
package jp.zensatec.ebireader;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

public class NewlineTruncatingFilter implements InputFilter {
   @Override
   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      SpannableString retval = null;
      String testVal = source.toString();
      // Looks at the whole source rather than only start to end, and the returned text carries no
      // spans.
      if(testVal.indexOf("\n") != -1) {
         retval = new SpannableString(testVal.substring(0, testVal.indexOf("\n")));
      }

      return retval;
   }
}
