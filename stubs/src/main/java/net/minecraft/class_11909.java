// Stand-in for Minecraft 1.21's mouse click, intermediary class_11909 (not the real class): where (comp_4798,
// comp_4799) and which button (comp_4800).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) {
    /** The button: 0 left, 1 right. */
    public int method_74245() {
        return comp_4800.comp_4801();
    }
}
