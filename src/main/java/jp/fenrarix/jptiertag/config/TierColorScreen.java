/*
 * Lets the user edit the colour of each rank slot. The left side is a scrolled list of slot
 * buttons, two per row, plus two reset buttons. The right side is a saturation/value square and a
 * hue bar, painted by ColorPickerMetrics. Choosing a slot loads its stored RGB into hsv. A click
 * or drag on the picker changes hsv and writes the new RGB to the config straight away. The config
 * file is saved on left-button release, on either reset, and on close. Slot labels take their
 * colour when widgets are built, so they only refresh after rebuildWidgets.
 */
package jp.fenrarix.jptiertag.config;

import jp.fenrarix.jptiertag.JpTierTag;
import jp.fenrarix.jptiertag.render.Hsv;
import jp.fenrarix.jptiertag.render.RankColorSlot;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class TierColorScreen extends ScrollableScreen {
    private final Screen parent;
    /**
     * The slot being edited, HT1 until the user picks another; hsv always holds this slot's colour
     * so the picker and the config stay in step.
     */
    private RankColorSlot selected = RankColorSlot.HT1;
    private Hsv hsv;
    /**
     * The drag flags are set only by a left click in applyPointer and cleared on any button
     * release, so a drag remembers which part it began on.
     */
    private boolean draggingSv;
    private boolean draggingHue;
    private int svSize = 96;

    public TierColorScreen(final Screen parent) {
        super(Component.literal("ランク色"));
        this.parent = parent;
        this.hsv = Hsv.fromRgb(JpTierTag.config().color(this.selected));
    }

    @Override
    protected int viewportTop() {
        return 28;
    }

    @Override
    protected void init() {
        // Keeps the square between 48 and 96 px and leaves 80 px of height for the rest; height
        // 300 gives 96, height 120 gives 40, raised to 48.
        this.svSize = Math.min(96, Math.max(48, this.height - 80));
        final int pickerWidth = this.svSize + ColorPickerMetrics.HUE_WIDTH + 16;
        // The left column gets whatever width the picker and margins leave, but never less than
        // 148 px, even if that overlaps the picker.
        final int leftWidth = Math.max(148, this.width - pickerWidth - 24);
        // Two columns split the left width with a 6 px gap, each at least 68 px wide.
        final int slotWidth = Math.max(68, (leftWidth - 6) / 2);
        this.beginContent();
        final RankColorSlot[][] rows = RankColorSlot.pairs();
        final int left = 8;
        for (final RankColorSlot[] row : rows) {
            final int y = this.nextRow(22);
            // Every row calls nextRow, which keeps the scroll layout the same, but buttons are
            // only created for rows that fall inside the viewport.
            if (this.rowVisible(y, 20)) for (int column = 0; column < row.length; column++) {
                final RankColorSlot slot = row[column];
                final int color = JpTierTag.config().color(slot);
                // A stored colour of 0 is drawn grey so the label stays readable; the underline
                // marks the selected slot.
                final Component label = Component.literal(slot.label()).withStyle(style -> style.withColor(color == 0 ? 0x888888 : color).withUnderlined(slot == this.selected));
                this.addRenderableWidget(Button.builder(label, button -> this.select(slot))
                        .bounds(left + column * (slotWidth + 6), y, slotWidth, 20).build());
            }
        }
        int y = this.nextRow(24);
        // Resets only the selected slot, reloads hsv from the new value, saves, and rebuilds so
        // the slot labels show the reset colour.
        this.addScrolledButton(left, y, leftWidth, 20, Component.literal("この色に戻す"), button -> {
            JpTierTag.config().resetColor(this.selected);
            this.hsv = Hsv.fromRgb(JpTierTag.config().color(this.selected));
            JpTierTag.saveConfig();
            this.rebuildWidgets();
        });
        y = this.nextRow(24);
        this.addScrolledButton(left, y, leftWidth, 20, Component.literal("すべて元に戻す"), button -> {
            JpTierTag.config().resetColors();
            this.hsv = Hsv.fromRgb(JpTierTag.config().color(this.selected));
            JpTierTag.saveConfig();
            this.rebuildWidgets();
        });
        this.finishContent();
        // The Done button is placed at the bottom of the window after finishContent, so it does
        // not take part in the scrolled rows.
        this.addRenderableWidget(Button.builder(Component.literal("完了"), button -> this.onClose()).bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The picker is painted after super, so it is drawn on top of the widgets.
        ColorPickerMetrics.paint(graphics, this.hsv, this.svX(), this.svY(), this.svSize);
        graphics.text(this.font, this.selected.label() + "  " + RankColorSlot.hex(this.hsv.toRgb()), this.svX(), this.svY() + this.svSize + 32, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
        // Only the left button reaches the picker, and a hit on the picker takes the click before
        // the widgets see it.
        if (event.button() == 0 && this.applyPointer(event.x(), event.y(), true)) return true;
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        // A drag only changes the colour if it began on the picker; other drags fall through to
        // scrolling and widgets.
        if (event.button() == 0 && (this.draggingSv || this.draggingHue) && this.applyPointer(event.x(), event.y(), false)) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        this.draggingSv = false;
        this.draggingHue = false;
        // The file is written once when the left button is released, not on every drag step.
        if (event.button() == 0) JpTierTag.saveConfig();
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        JpTierTag.saveConfig();
        if (this.minecraft == null) return;
        this.minecraft.gui.setScreen(this.parent);
    }

    private void select(final RankColorSlot slot) {
        this.selected = slot;
        this.hsv = Hsv.fromRgb(JpTierTag.config().color(slot));
        // Rebuilding moves the underline to the new slot.
        this.rebuildWidgets();
    }
    /**
     * A drag stays on the part it started on, even over the other part. While a drag flag is set,
     * positions outside the area still apply and are clamped.
     */
    private boolean applyPointer(final double mouseX, final double mouseY, final boolean startDrag) {
        final int pickerX = this.svX();
        final int pickerY = this.svY();
        final int hueX = pickerX + this.svSize + 8;
        final boolean inSv = mouseX >= pickerX && mouseX < pickerX + this.svSize && mouseY >= pickerY && mouseY < pickerY + this.svSize;
        final boolean inHue = mouseX >= hueX && mouseX < hueX + ColorPickerMetrics.HUE_WIDTH && mouseY >= pickerY && mouseY < pickerY + this.svSize;
        if (startDrag) {
            this.draggingSv = inSv;
            this.draggingHue = inHue;
        }
        // && binds tighter than ||, so during a hue drag the square is ignored even while the
        // pointer is over it.
        if (this.draggingSv || !this.draggingHue && inSv) {
            // Both axes divide by svSize − 1, so the last pixel reaches 1; with svSize 96, an x
            // offset of 95 gives saturation 1, and the top row gives value 1.
            final float saturation = clamp01((float) ((mouseX - pickerX) / (this.svSize - 1.0F)));
            final float value = clamp01(1.0F - (float) ((mouseY - pickerY) / (this.svSize - 1.0F)));
            this.hsv = new Hsv(this.hsv.hue(), saturation, value);
            JpTierTag.config().color(this.selected, this.hsv.toRgb());
            return true;
        }
        if (this.draggingHue || inHue) {
            // Hue runs top to bottom from 0 to 360; with svSize 96, a y offset of 95 gives 360.
            final float hue = clamp01((float) ((mouseY - pickerY) / (this.svSize - 1.0F))) * 360.0F;
            this.hsv = new Hsv(hue, this.hsv.saturation(), this.hsv.value());
            JpTierTag.config().color(this.selected, this.hsv.toRgb());
            return true;
        }
        return false;
    }
    /**
     * The picker is aligned to the right edge, with a 16 px margin after the hue bar.
     */
    private int svX() { return this.width - this.svSize - ColorPickerMetrics.HUE_WIDTH - 16; }
    /**
     * With height 300 and svSize 96, min(48, 128) gives 48. With height 150 and svSize 70, the
     * inner value is 4, and the max raises it to the viewport top of 28.
     */
    private int svY() { return Math.max(this.viewportTop(), Math.min(48, this.height - 40 - this.svSize - 36)); }
    private static float clamp01(final float value) { return Math.max(0.0F, Math.min(1.0F, value)); }
}
