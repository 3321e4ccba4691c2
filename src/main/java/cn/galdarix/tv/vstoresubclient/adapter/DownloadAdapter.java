/*
 * Declares a public class with no fields or methods.
 */
package cn.galdarix.tv.vstoresubclient.adapter;

public class DownloadAdapter {
}
