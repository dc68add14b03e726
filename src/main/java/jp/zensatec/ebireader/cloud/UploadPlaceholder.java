/*
 * Empty package-private class that declares no members and holds no behavior.
 */
package jp.zensatec.ebireader.cloud;

class UploadPlaceholder {
}
