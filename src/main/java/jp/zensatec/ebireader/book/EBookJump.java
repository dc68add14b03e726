package jp.zensatec.ebireader.book;

/** A link rectangle on a page, read from a 10-byte jump record (x, y, page, height, width). */
public class EBookJump {
	public int top;
	public int left;
	public int bottom;
	public int right;
	public int page;

	public EBookJump(int x, int y, int page, int height, int width) {
		this.left = x;
		this.top = y;
		this.page = page;
		this.bottom = y + height;
		this.right = x + width;
	}

	@Override
	public String toString() {
		return "EBookJump:[" + left + "," + top + "-" + right + "," + bottom + "] page=" + page;
	}
}
