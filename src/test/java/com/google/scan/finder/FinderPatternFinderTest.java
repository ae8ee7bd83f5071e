package com.google.scan.finder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class FinderPatternFinderTest {

	@Test
	public void findsTheThreeFinderPatternsOfAQrCode() throws Exception {
		// 21 modules and a quiet zone of 4 on each side, 4 pixels a module: the pattern centers lie
		// 7.5 and 21.5 modules from the top left corner, at pixels 30 and 86.
		BitMatrix code = new QRCodeWriter().encode("finder", BarcodeFormat.QR_CODE, 116, 116);
		FinderPatternInfo info = new FinderPatternFinder(code, null).find(null);
		assertAt(info.bottomLeft, 30, 86);
		assertAt(info.topLeft, 30, 30);
		assertAt(info.topRight, 86, 30);
	}

	@Test(expected = NotFoundException.class)
	public void failsOnAMatrixWithNone() throws Exception {
		new FinderPatternFinder(new BitMatrix(116, 116), null).find(null);
	}

	private static void assertAt(ResultPoint point, float x, float y) {
		assertEquals(x, point.getX(), 0.5f);
		assertEquals(y, point.getY(), 0.5f);
	}
}
