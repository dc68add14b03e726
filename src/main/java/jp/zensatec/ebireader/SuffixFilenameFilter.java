/*
 * Accepts file names that end with a given suffix, matched as a regular expression.
 */
package jp.zensatec.ebireader;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixFilenameFilter implements FilenameFilter {
   String suffix;

   public SuffixFilenameFilter(String suffix) {
      this.suffix = suffix;
   }

   @Override
   public boolean accept(File dir, String name) {
      // The leading backslash makes the suffix's first character literal, so ".ebi" matches
      // "a.ebi" but not "a.ebix".
      return name.matches(".*\\" + suffix + "$");
   }
}
