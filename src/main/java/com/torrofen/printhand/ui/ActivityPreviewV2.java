package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.preview.v2.Controller;
import com.torrofen.printhand.preview.v2.PrintIntentHandler;
import com.torrofen.printhand.rendering.RenderingTestPageV2;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.PreviewUpgradeDialog;
import com.torrofen.printhand.ui.dialog.PrintPagesDialogV2;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.PreviewView;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The second preview: a file other apps send or that a source opens (PrintIntentHandler), shown a
 * page at a time, with its options (ActivityOptionsV2) and printing. Printing keeps the licence
 * gate: without premium, on printers other than cloud (2) and business (8), the upgrade dialog
 * offers the free test page instead.
 */
public class ActivityPreviewV2 extends HostActivity {

	private Controller controller;
	private PrintIntentHandler intentHandler;
	private PreviewView previewView;
	private CheckBox pageCheck;
	private int currentPage;
	private final SparseBooleanArray selectedPages = new SparseBooleanArray();
	private volatile boolean printCancelled;

	private final Handler controllerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Controller.MESSAGE_IMAGE_UPDATED:
				case Controller.MESSAGE_READY:
					refreshPreview();
					break;
				case Controller.MESSAGE_ERROR:
					dismissDialogs();
					showErrorById(R.string.error_file_open);
					break;
				case Controller.MESSAGE_SHOW_PROGRESS:
					showProgress(getString(R.string.label_processing));
					break;
				case Controller.MESSAGE_HIDE_PROGRESS:
					dismissDialogs();
					break;
			}
		}
	};

	/** The document: its pages, printed as a range. */
	public class Document {

		public int getPageCount() {
			return controller.getPageCount();
		}

		/**
		 * Prints the pages of the range ("1-3,5"), all (0), odd (1) or even (2) ones, in
		 * reverse when asked.
		 */
		public void print(String range, int oddEven, int copies, boolean forward, boolean reverse) {
			List<PrintPage> pages = new ArrayList<PrintPage>();
			for (int page : parseRange(range, getPageCount())) {
				if (oddEven == 0 || (oddEven == 1) == (page % 2 == 1)) {
					pages.add(controller.getPage(page - 1));
				}
			}
			if (reverse) {
				Collections.reverse(pages);
			}
			submit(pages, copies);
		}
	}

	/** Prints the document, or the free test page. */
	public class PrintController {

		public void print(boolean document) {
			if (document) {
				getDocument().print("1-" + controller.getPageCount(), 0, 1, true, false);
			} else {
				RenderingTestPageV2 testPage = new RenderingTestPageV2();
				testPage.open(ActivityPreviewV2.this, null);
				List<PrintPage> pages = new ArrayList<PrintPage>();
				pages.add(controller.getPageOf(testPage));
				submit(pages, 1);
			}
		}
	}

	/** The running print, which the busy dialog cancels. */
	public class Preview {

		public void cancel() {
			printCancelled = true;
		}
	}

	private final Document document = new Document();
	private final PrintController printController = new PrintController();
	private final Preview preview = new Preview();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_preview);
		intentHandler = new PrintIntentHandler(this, getIntent());
		intentHandler.handleIntent();

		FrameLayout holder = (FrameLayout) findViewById(R.id.image_holder);
		previewView = PreviewView.create(this);
		previewView.setMaxZoom(4f);
		previewView.setupZoomPanel(holder.findViewById(R.id.zoom_panel));
		holder.addView(previewView, 0);
		((LinearLayout) holder.getParent()).addView(buildBar());

		controller = savedInstanceState != null ? (Controller) savedInstanceState.getParcelable("controller")
				: new Controller(intentHandler.getRendererName(), intentHandler.getFilePath());
		controller.attach(this);
		controller.setHandler(controllerHandler);
		controller.initialize(true);
		getMenuHelper().setupActionBar(intentHandler.getTitle());
	}

	private View buildBar() {
		LinearLayout bar = new LinearLayout(this);
		Button previous = new Button(this);
		previous.setText("<");
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(currentPage - 1);
			}
		});
		pageCheck = new CheckBox(this);
		pageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				selectedPages.put(currentPage, checked);
			}
		});
		Button next = new Button(this);
		next.setText(">");
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(currentPage + 1);
			}
		});
		Button options = new Button(this);
		options.setText(R.string.label_print_options);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityPreviewV2.this, ActivityOptionsV2.class);
				intent.putExtra("controller", controller);
				startActivityForResult(intent, 1);
			}
		});
		Button print = new Button(this);
		print.setText(R.string.button_print);
		print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndPrint();
			}
		});
		for (View view : new View[] { previous, pageCheck, next, options, print }) {
			bar.addView(view);
		}
		return bar;
	}

	private void showPage(int page) {
		int count = controller.getPageCount();
		if (count <= 0) {
			return;
		}
		currentPage = Math.max(0, Math.min(page, count - 1));
		pageCheck.setText((currentPage + 1) + " / " + count);
		pageCheck.setChecked(selectedPages.get(currentPage));
		previewView.setPicture(controller.getPage(currentPage).getPicture());
	}

	public void refreshPreview() {
		showPage(currentPage);
	}

	private void checkAndPrint() {
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer == null) {
			new ConfirmDialog(this, getString(R.string.label_setup_printer_first), R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(ActivityPreviewV2.this, ActivityPrinter.class));
				}
			}, R.string.button_cancel).show();
		} else if (PrintHand.isPremium() || printer.getType() == 2 || printer.getType() == 8) {
			boolean anySelected = selectedPages.indexOfValue(true) >= 0;
			PrintPagesDialogV2.newInstance(anySelected, controller.getPageCount() > 1, controller.getPageCount()).show(getSupportFragmentManager(), "dialog");
		} else {
			PreviewUpgradeDialog.newInstance().show(getSupportFragmentManager(), PreviewUpgradeDialog.TAG);
		}
	}

	private void submit(List<PrintPage> pages, int copies) {
		final Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer == null || pages.isEmpty()) {
			return;
		}
		printCancelled = false;
		showProgress(getString(R.string.label_processing));
		final int total = pages.size();
		printer.submitPrintJob(intentHandler.getTitle(), new Vector<PrintPage>(pages), copies, new PrintProgressListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSending() {
			}

			@Override
			public void onPageStart(int page) {
			}

			@Override
			public void onPageProgress(int page, int percent) {
			}

			@Override
			public boolean isCancelled() {
				return printCancelled;
			}

			@Override
			public void onSendingFinished() {
			}

			@Override
			public void onFinish(final PrintResult result, int pageCount, final int printedPages) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialogs();
						showPrintSuccess(result == PrintResult.CANCEL, printedPages, total);
					}
				});
			}
		});
	}

	/**
	 * "2-4,6": the page numbers of the range, counted from 1, each at most once and in order; an
	 * end past the document is cut at its last page.
	 */
	static List<Integer> parseRange(String range, int pageCount) {
		boolean[] chosen = new boolean[pageCount];
		for (String item : range.split(",")) {
			String[] ends = item.split("-", -1);
			try {
				int from = Integer.parseInt(ends[0].trim());
				int to = ends.length > 1 && ends[1].trim().length() > 0 ? Integer.parseInt(ends[1].trim()) : from;
				for (int page = Math.max(from, 1); page <= Math.min(to, pageCount); page++) {
					chosen[page - 1] = true;
				}
			} catch (NumberFormatException e) {
				// an item that is not a number or range is left out
			}
		}
		List<Integer> pages = new ArrayList<Integer>();
		for (int i = 0; i < pageCount; i++) {
			if (chosen[i]) {
				pages.add(i + 1);
			}
		}
		return pages;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && data != null && data.getParcelableExtra("controller") != null) {
			// the options screen hands back the controller with the chosen values
			controller.close();
			controller = data.getParcelableExtra("controller");
			controller.attach(this);
			controller.setHandler(controllerHandler);
			controller.initialize(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("controller", controller);
	}

	public Controller getController() {
		return controller;
	}

	public Document getDocument() {
		return document;
	}

	public PrintController getPrintController() {
		return printController;
	}

	/**
	 * The print the upgrade dialog starts after the trial text is the document's.
	 */
	public boolean getPrintFlag() {
		return true;
	}

	public SparseBooleanArray getSelectedPages() {
		return selectedPages;
	}

	public Preview getPreview() {
		return preview;
	}
}
