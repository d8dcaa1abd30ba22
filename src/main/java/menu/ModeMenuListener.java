package menu;

public interface ModeMenuListener {
    /**
     * @param mode 7:指针模式，8:触屏模式
     */
    void onModeSelected(int mode);
}
