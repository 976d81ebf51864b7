/*
 * Rows are laid out with a running cursor that starts at the viewport top. Each subclass init must
 * call beginContent, reserve rows through nextRow, and then call finishContent. Every reserved y
 * is shifted by scroll, and rows outside the band get no widget. Wheel input inside the band
 * changes scroll and rebuilds, and a scrollbar is painted over the normal rendering.
 */
package jp.fenrarix.jptiertag.config;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 縦に並んだ設定ボタンをマウスホイールで送れる画面の共通部分。
 *
 * スクロールは描画だけずらすのではなく、ボタンの配置そのものを下へ送る。これにより
 * クリックの当たり判定も位置に追従する。行を足して高さが変われば、保持しているスクロール量が
 * 新しいmaxScrollへ丸められるので、いつの間にか内容の外へ抜けてしまうこともない。
 */
public abstract class ScrollableScreen extends Screen {
	/* rebuild後も値を持ち越すためwidgetではなくfieldにしている。 */
	protected int scroll;
	/**
	 * The sum of all reserved row steps, hidden rows included.
	 */
	protected int contentHeight;

	/**
	 * The unscrolled y where the next row will start.
	 */
	private int contentCursor;

	protected ScrollableScreen(Component title) {
		super(title);
	}

	/** スクロールが効く縦帯の上端。 */
	protected int viewportTop() {
		return 42;
	}

	protected int viewportBottom() {
		return height - 32;
	}

	protected int viewportHeight() {
		// 画面が低くても最低20の高さを持たせる。
		return Math.max(20, viewportBottom() - viewportTop());
	}

	/**
	 * For example, ten 24-pixel rows (240) in a 126-high viewport allow a scroll of up to 114.
	 */
	protected int maxScroll() {
		return Math.max(0, contentHeight - viewportHeight());
	}

	/** rebuild毎に呼ぶ。行の累積高さもここで作り直す。 */
	protected void beginContent() {
		contentCursor = viewportTop();
		contentHeight = 0;
	}

	/** 1行ぶんを確保して、画面上に出ているその行のy座標を返す（画面外ならaddScrolledButtonが作らない）。 */
	protected int nextRow(int step) {
		// With scroll 30 the first row returns 12. rowVisible rejects it, because 12+20 does not
		// pass the top at 42.
		int y = contentCursor - scroll;
		contentCursor += step;
		// contentHeightも同時に進める。
		contentHeight = contentCursor - viewportTop();
		return y;
	}

	protected boolean rowVisible(int y, int height) {
		return y + height > viewportTop() && y < viewportBottom();
	}

	protected void finishContent() {
		scroll = Math.clamp(scroll, 0, maxScroll());
	}

	/** スクロールに従う行ボタン。今見えていない行は作らない。 */
	protected void addScrolledButton(int x, int y, int width, int height, Component label, Button.OnPress press) {
		if (!rowVisible(y, height)) {
			return;
		}
		addRenderableWidget(
			Button.builder(label, press).bounds(x, y, width, height).build()
		);
	}

	protected boolean scrollBy(double scrollY) {
		// Each wheel unit moves 16 pixels. A positive scrollY, which is wheel up, lowers scroll
		// toward 0.
		int next = (int) Math.clamp(scroll - scrollY * 16.0, 0.0, maxScroll());
		// At an edge the event is still consumed while the content overflows, so it does not reach
		// the parent handler.
		if (next == scroll) {
			// 既に端なら画面は作り直さない。
			return maxScroll() > 0;
		}
		scroll = next;
		rebuildWidgets();
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		if (y >= viewportTop() && y < viewportBottom() && scrollBy(scrollY)) {
			return true;
		}
		return super.mouseScrolled(x, y, scrollX, scrollY);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		paintScrollbar(graphics);
	}

	private void paintScrollbar(GuiGraphicsExtractor graphics) {
		if (maxScroll() <= 0) {
			return;
		}
		int top = viewportTop();
		int bottom = viewportBottom();
		int track = bottom - top;
		// The thumb is scaled by track over contentHeight, with 16 as the minimum. A track of 126
		// and content of 240 give 15876/240 = 66, which then moves over the remaining 60 pixels in
		// proportion to scroll/maxScroll.
		int thumb = Math.max(16, track * track / Math.max(track, contentHeight));
		int thumbY = top + (int) ((track - thumb) * ((double) scroll / maxScroll()));

		graphics.fill(width - 6, top, width - 3, bottom, 0x66000000);
		graphics.fill(width - 6, thumbY, width - 3, thumbY + thumb, 0x99FFFFFF);
	}
}
