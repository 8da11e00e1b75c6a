// Stand-in for the game's container screen (class_465): a 176 x 166 panel centred on the screen over its handler, with rows of slots.
package net.minecraft;

public class class_465<T extends class_1703> extends class_437 {
    /** Top of each row of 9 slots in the panel: the container's 3, then the player's 3 and the hotbar. */
    private static final int[] SLOT_ROWS = {18, 36, 54, 84, 102, 120, 142};

    protected int field_2776;
    protected int field_2800;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected final T handler;
    /** Stand-in only: the slot the last click landed on, or -1. */
    public int clickedSlot = -1;

    public class_465(T handler, class_2561 title) {
        super(title);
        this.handler = handler;
    }

    public T method_17577() {
        return handler;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /** Background and widgets, then the panel with its title and the hovered slot lit. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFFC6C6C6);
        context.method_27535(field_22793, field_22785, field_2776 + 8, field_2800 + 6, 0xFF404040);
        int slot = slotAt(mouseX, mouseY);
        if (slot >= 0) {
            int x = field_2776 + 8 + slot % 9 * 18, y = field_2800 + SLOT_ROWS[slot / 9];
            context.method_25294(x, y, x + 16, y + 16, 0x80FFFFFF);
        }
    }

    /** A click goes to the widget under it, else to the slot under it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int slot = slotAt(mouseX, mouseY);
        if (slot < 0) return false;
        clickedSlot = slot;
        return true;
    }

    /** The slot (row * 9 + column, 16 px squares 18 px apart from x 8) under a point in screen units, or -1. */
    private int slotAt(double mouseX, double mouseY) {
        double x = mouseX - field_2776 - 8, y = mouseY - field_2800;
        // Slots here sit on a fixed grid; the game's screen takes each slot's position from the
        // handler's slot list.
        int col = (int) Math.floor(x / 18);
        if (col < 0 || col > 8 || x - col * 18 >= 16) return -1;
        for (int row = 0; row < SLOT_ROWS.length; row++) {
            if (y >= SLOT_ROWS[row] && y < SLOT_ROWS[row] + 16) return row * 9 + col;
        }
        return -1;
    }
}
