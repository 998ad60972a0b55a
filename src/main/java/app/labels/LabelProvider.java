/*
 * Supplies five display strings: title, subtitle, hint, caption and footer.
 */
package app.labels;

public interface LabelProvider {
    String getTitle();
    String getSubtitle();
    String getHint();
    String getCaption();
    String getFooter();
}
