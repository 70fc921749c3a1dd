/*
 * Gives the data-binding runtime a minimum SDK level of 14 and maps no layouts of its own.
 */
package android.databinding;

/**
 * Written by hand in place of the class that the data-binding build step generates: the runtime's
 * ViewDataBinding reads TARGET_MIN_SDK when it loads. The app's one binding, ItemBinding, is made
 * directly, so no layout is mapped here.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 14;
}
