/*
 * A wizard step that can send one test page to the connected printer before finishing.
 * printTestPage checks the connection the printer type needs, then submits a one-page job built by
 * createTestPageContent with printListener. The listener only forwards each callback as a numbered
 * message to messageHandler, which updates the wizard's progress dialogs. On finish, the handler
 * moves to "print_result" with this step's value. The page can render either as a whole-page
 * Picture or as bitmap bands. Each form sizes the page from the printer's parameters and centres
 * the test image inside a white border.
 */
package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.OptionsFragment;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhandutils.IntentHelper;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.dynamixsofthui.printhandhui.R;

import java.util.Vector;

public class TestPrintPage extends WizardStepFragment {

	/**
	 * This Handler has no Looper argument, so it handles messages on the looper of the thread that
	 * created the fragment. Its codes match the ones printListener sends.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Done
			case 0:
				wizard.dismissDialogs();
				break;
			// Print started
			case 1:				
				wizard.showProgress(getResources().getString(R.string.label_processing));
				break;
			// Print finished
			case 2:
				wizard.dismissDialogs();
				// This step's value is passed to "print_result", where PrintResultPage reads it
				// through getValue().
				wizard.replaceStep("print_result", getValue());
				break;
			// Page n progress
			case 3:
				// Only "percent" is read for progress. The page number bundled with it is not
				// shown.
				wizard.showProgressPercent(msg.getData().getInt("percent"));
				break;
			// Upload started
			case 4:				
				wizard.showJobStatus(true);
				break;
			// Upload finished
			case 5:				
				wizard.showJobStatus(false);
				break;
			// Print finished page n
			case 6:				
				wizard.showPagePrepare(msg.getData().getInt("pageNum"));
				break;
			}
		}
	};
	
	/**
	 * Each callback only posts a message, so no callback touches the wizard's views directly.
	 */
	private PrintProgressListener printListener = new PrintProgressListener() {
		@Override
		public void onStart() {
			messageHandler.sendEmptyMessage(1);
		}
		@Override
		public void onSending() {
			messageHandler.sendEmptyMessage(4);
		}
		@Override
		public void onPageStart(final int page) {		
			Message msg = messageHandler.obtainMessage();
			Bundle data = new Bundle();
			// Pages are reported zero-based and shown one-based: page 0 arrives as pageNum 1.
			data.putInt("pageNum", page + 1);
			msg.setData(data);
			msg.what = 6;
			messageHandler.sendMessage(msg);
		}
		@Override
		public void onPageProgress(int page, int percent) {
			try {
				Message msg = messageHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("pageNum", page + 1);
				data.putInt("percent", percent);
				msg.setData(data);
				msg.what = 3;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}

		@Override
		public boolean isCancelled() {
			// The test job always returns false here, so it is never reported as cancelled.
			return false;
		}

		@Override
		public void onSendingFinished() {
			messageHandler.sendEmptyMessage(5);
		}

		@Override
		public void onFinish(PrintResult result, int code, int remaining) {
			// result, code and remaining are not examined. Any finish leads to the result step.
			messageHandler.sendEmptyMessage(2);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);
		
		stepText.setText("#4.3");
    	
    	final RadioButton skip = (RadioButton) view.findViewById(R.id.skip);
    	
    	final RadioButton printTestRadio = (RadioButton) view.findViewById(R.id.print_test);
    	
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (skip.isChecked()) {
					wizard.showStep("finish");
				} else if (printTestRadio.isChecked()) {
					printTestPage();
				} else {
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
    	backButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				navigateBack();
			}
		});

    	OptionsFragment optionsFragment = (OptionsFragment) getFragmentManager().findFragmentById(R.id.options);
    	optionsFragment = OptionsFragment.newInstance("wizard", null, ContextType.IMAGES);
    	// Puts a new OptionsFragment for the "wizard" context with IMAGES content into the options
    	// container, using a fade transition.
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.options, optionsFragment);
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	transaction.commit();
		
		return view;
	}
	
	private void printTestPage() {
		// Nothing is submitted without a connected printer or when checkPrerequisites fails. In
		// the failing case, that method has already shown a dialog.
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		
		if (printer != null && checkPrerequisites(printer.getType())) {
			Vector<PrintPage> pagesList = new Vector<PrintPage>(1);
			pagesList.add(createTestPageContent());
			printer.submitPrintJob("PH test page", pagesList, 1, printListener);
		}
	}		
	
	/**
	 * Returns an anonymous PrintPage. Its offset field carries over between getBitmap calls, so
	 * bands must be requested in order, starting with one whose top is 0.
	 */
	protected PrintPage createTestPageContent() {
		return new PrintPage() {
			
			private float offset;
			
			@Override
			public Picture getPicture() {
				// The page size defaults to the preview page size. With a connected printer it
				// becomes the parameter width and height scaled by 300/72: for example, 612 × 300
				// / 72 = 2550 pixels.
				int realWidth = PrintPreviewActivity.pageWidth, realHeight = PrintPreviewActivity.pageHeight;
				Bitmap original = AppState.getBitmapLoader().getTestPageBitmap();
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				if (printer != null) {
					try {
						realWidth = printer.getParameterGroup().getWidth() * 300 / 72;
						realHeight = printer.getParameterGroup().getHeight() * 300 / 72;

					} catch (Exception e) {
						// If reading the printer parameters throws, the preview size is kept.
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
				int originalWidth = 0, originalHeight = 0;
				if (original != null) {
					originalWidth = original.getWidth();
					originalHeight = original.getHeight();
				}
				
				// A fixed 75-pixel white margin on every side.
				int shiftBorder = 75;
				int x, y, originalWidthFile = originalWidth, originalHeightFile = originalHeight;
				
				// Size of the bitmap area that is drawn
				if (original == null) {
					// No bitmap, so there is nothing to size.
				} else if ((originalWidth > originalHeight && (double) originalWidth / originalHeight <= (double) originalWidth / originalHeight)
						|| (originalWidth <= originalHeight && (double) originalWidth / originalHeight <= (double) originalWidth / originalHeight)) {
					int cutWidth = originalWidth * originalHeight / originalHeight - originalWidth;
					int shift = cutWidth * originalHeight / originalHeight / 2 * 2;
					originalWidth -= shift;
				} else {
					int cutHeight = originalHeight * originalWidth / originalWidth - originalHeight;
					int shift = cutHeight * originalWidth / originalWidth / 2 * 2;
					originalHeight -= shift;
				}
				
				// An image wider than the area inside both margins is shifted left by half the
				// excess. For example, an image 2600 wide on a 2550 page gives 2600 − 2400 = 200,
				// so x = −100. A narrower image stays at x = 0, against the left margin. The same
				// rule gives y below.
				int difWidth = originalWidthFile - (realWidth - 2  * shiftBorder);
				if (difWidth < 0) {
					x = 0;
				} else {
					x = - difWidth / 2;
				}
				
				int difHeight = originalHeightFile - (realHeight - 2  * shiftBorder);
				if (difHeight < 0) {
					y = 0;
				} else {
					y = - difHeight / 2;
				}

				// The drawing order matters: white background, then the image, then four white
				// strips over the margins. The strips cover any part of an oversized image that
				// spills into the border.
				Picture picture = new Picture();

				Paint paint = PrintPreviewActivity.createPaint();
				Canvas canvas = picture.beginRecording(realWidth, realHeight);
				
				canvas.drawColor(Color.WHITE);

				canvas.save();
				if (original != null) {
					// The destination rectangle uses the bitmap's full size, offset by x or y and
					// the margin.
					canvas.drawBitmap(original, new Rect(0, 0, originalWidth, originalHeight), 
							new Rect(x + shiftBorder, y + shiftBorder, x + shiftBorder + originalWidthFile, y + shiftBorder + originalHeightFile), paint);
				}
				canvas.restore();
				
				paint = PrintPreviewActivity.createPaint();
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				// The top and bottom strips span the full width and the left and right strips the
				// full height, so each corner is painted twice.
				int left = 0, top = 0, right = realWidth, bottom = shiftBorder;
				Rect topRect = new Rect(left, top, right, bottom);
				canvas.drawRect(topRect, paint);
				left = 0; top = realHeight - shiftBorder; right = realWidth; bottom = realHeight;
				Rect bottomRect = new Rect(left, top, right, bottom);
				canvas.drawRect(bottomRect, paint);
				left = 0; top = 0; right = shiftBorder; bottom = realHeight;
				Rect leftRect = new Rect(left, top, right, bottom);
				canvas.drawRect(leftRect, paint);
				right = realWidth; left = realWidth - shiftBorder;
				Rect rightRect = new Rect(left, top, right, bottom);
				canvas.drawRect(rightRect, paint);
				
				picture.endRecording();
				return picture;
			}
	
			@Override
			public Bitmap getBitmap(Rect rect) {
				// Renders only the part of the page inside rect, into a bitmap exactly rect's
				// size, with page coordinates translated to the band's own.
				Rect r = new Rect(rect);
				
				Bitmap band = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
				
				int realWidth = PrintPreviewActivity.pageWidth, realHeight = PrintPreviewActivity.pageHeight;
				Bitmap original = AppState.getBitmapLoader().getTestPageBitmap();
				Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
				int shiftBorder = 75;
				if (printer != null) {
					try {
						int horizontalDpi = printer.getParameterGroup().getHorizontalDpi();
						int verticalDpi = printer.getParameterGroup().getVerticalDpi();
						realWidth = printer.getParameterGroup().getWidth() * horizontalDpi / 72;
						realHeight = printer.getParameterGroup().getHeight() * verticalDpi / 72;
						// With a printer, the page uses its own dpi and the border is a quarter
						// inch: 300 dpi gives 300 / 4 = 75, the same as getPicture's fixed margin.
						shiftBorder = horizontalDpi / 4;

					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
				}
				int originalWidth = 0, originalHeight = 0;
				if (original != null) {
					originalWidth = original.getWidth();
					originalHeight = original.getHeight();
				}
				
				int x = 0, y = 0;
				
				// The image is centred the same way as in getPicture. No margin strips are painted
				// here; only the band's clipping limits what is drawn.
				int difWidth = originalWidth - (realWidth - 2  * shiftBorder);
				if (difWidth < 0) {
					x = 0;
				} else {
					x = - difWidth / 2;
				}
				
				int difHeight = originalHeight - (realHeight - 2  * shiftBorder);
				if (difHeight < 0) {
					y = 0;
				} else {
					y = - difHeight / 2;
				}

				Paint paint = PrintPreviewActivity.createPaint();
				Canvas canvas = new Canvas(band);

				canvas.drawColor(Color.WHITE);
				
				RectF dst = new RectF(x + shiftBorder, y + shiftBorder, x + shiftBorder + originalWidth, y + shiftBorder + originalHeight);
				// Taken before intersect clips dst. dst has the image's own height, so scale is 1 for
				// any non-empty image.
				float scale = (float) originalHeight / dst.height();
				float imageLeft = dst.left, imageTop = dst.top;
				
				// intersect clips dst to the band in place. It returns false when they do not
				// overlap, leaving the band plain white.
				if (dst.intersect(new RectF(r))) {
					// The first band restarts reading from the top of the bitmap
					if (r.top == 0) {
						// For the first band, offset starts at how far clipping moved the image
						// top, in image pixels. With the image at y 75 and the band starting at 0,
						// dst.top stays 75 and offset is 0.
						offset = (dst.top - imageTop) * scale;
					}
					// src covers the image rows this band needs, starting at offset, and offset
					// then advances by the rows used. For example, a band covering page rows 75 to
					// 275 reads image rows 0 to 200, and the next band starts reading at 200.
					RectF src = new RectF((dst.left - imageLeft) * scale, offset, (dst.right - imageLeft) * scale, offset + dst.height() * scale);
					offset = offset + dst.height() * scale;
					
					// dst is moved from page coordinates into the band bitmap's coordinates before
					// the mapping is built.
					dst.offsetTo(dst.left - r.left, dst.top - r.top);
					Matrix matrix = new Matrix();
					// FILL maps src exactly onto dst. With scale 1 this is a pure translation.
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					
					canvas.drawBitmap(original, matrix, paint);
				}
				
				return band;
			}
		};
	}
	
	/**
	 * Returns false and shows a dialog when the link the printer type needs is off: types 9, 0 and
	 * 10 need Wi-Fi, and type 1 needs Bluetooth. All other types pass without a check.
	 */
	private boolean checkPrerequisites(int printerType) {
    	
		boolean result = true;
		// Left at 0 in the Wi-Fi case, which selects the Wi-Fi dialog below.
		int messageId = 0;
		
		if (printerType == 9 
				|| printerType == 0
				|| printerType == 10) {
			result = result && ActivityUtil.isWifiEnabled(wizard);
		}
		
		if (printerType == 1 && !ActivityUtil.isBluetoothEnabled(wizard)) {
			messageId = R.string.label_bluetooth_required;
			result = false;
		}
		
		if (!result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(wizard);
			if (messageId == R.string.label_bluetooth_required) {
				// For the "enginasion" campaign, the Bluetooth dialog has only a dismiss button
				// labelled OK. Otherwise it has Cancel and an OK button that opens Bluetooth
				// settings.
				builder.setMessage(getResources().getString(messageId))
					.setCancelable(false)
					.setNegativeButton(getResources().getString(PrintHand.getCampaignId().equals("enginasion") ? R.string.button_ok : R.string.button_cancel), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				    });
				if (!PrintHand.getCampaignId().equals("enginasion")) {
					builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				        	   startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				           }
				    });
				}
					   
			} else {
				// OK opens Wi-Fi settings through IntentHelper and Cancel closes the dialog. With
				// setCancelable(false), only these buttons close it.
				builder.setMessage(getResources().getString(R.string.label_wifi_required))
			       	.setCancelable(false)
			       	.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			                public void onClick(final DialogInterface dialog, final int id) {
			                	IntentHelper.openWifiSettings(wizard, 0);
			                }
			            })
			       	.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			                public void onClick(final DialogInterface dialog, final int id) {
			                     dialog.cancel();
			                }
			            });
			}
			builder.create().show();
		}
    	
    	// The dialog does not block, so false returns at once. The user must press Next again
    	// after turning the link on.
    	return result;
    }
}
