package calrevik.widget;

/**
 * Marks the dialogs built with the calrevik widgets (about, customize,
 * message and progress dialogs). It adds no methods of its own.
 */
public interface WidgetDialog {
}
