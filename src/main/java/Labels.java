/**
 * Soft-key labels of the dialog, diary and shop screens.
 */
public final class Labels {
    public static String next;
    public static String back;
    public static String close;
    public static String leftLabel;
    public static String rightLabel;
    public static String leftSoftKeyLabel;

    /**
     * Until load runs, every label is null; it only assigns fixed Russian texts, so calling it
     * again changes nothing.
     */
    public static void load() {
        next = "Далее";
        back = "Назад";
        close = "Закрыть";
        leftLabel = "Отправить";
        rightLabel = "Назад";
        leftSoftKeyLabel = "Закрыть";
    }
}
