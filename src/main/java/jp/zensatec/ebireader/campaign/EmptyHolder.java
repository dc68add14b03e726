/*
 * A class with no fields or methods, carrying no state.
 */
package jp.zensatec.ebireader.campaign;

class EmptyHolder {
}
