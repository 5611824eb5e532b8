package webpay.client.test;

import java.io.Serializable;

/**
 * Position and size of a component in an AbsoluteLayout. A width or height of -1 stands for the
 * component's preferred size.
 */
class AbsoluteConstraints implements Serializable {
	public int x;
	public int y;
	public int width;
	public int height;

	public AbsoluteConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
