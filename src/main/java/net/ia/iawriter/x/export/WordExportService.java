/*
 * Turns the current document text into a Word file on the service's worker thread and offers it
 * through a share chooser. onHandleIntent accepts only the post action and renders the static
 * CONTENT_TEXT through an export template. processHTML then tidies that HTML into XHTML, wraps it
 * in a minimal page, runs an XSLT raw resource over it to get WordML, and has WordDocument write
 * the file. The share intent starts from a Runnable posted to mHandler, and each ending path of
 * processHTML calls notifyAll on activeSignal. JsObject repeats the same pipeline for HTML handed
 * in from JavaScript.
 */
package net.ia.iawriter.x.export;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.preview.WordDocument;
import net.ia.iawriter.x.templating.Template;
import net.ia.iawriter.x.utilities.DisplayToast;

import org.w3c.tidy.Tidy;

import timber.log.Timber;

public class WordExportService extends IntentService {

	/**
	 * Only intents with exactly this action are processed; any other action is ignored.
	 */
	public static final String ACTION_POST = "net.ia.iawriter.POST";
	/**
	 * Carries the name passed to WordDocument.createDocument for the output file.
	 */
	public static final String EXTRA_NAME = "net.ia.iawriter.NAME";

	/**
	 * Read when the intent is handled, so it must already hold the text to export by then.
	 */
	public static String CONTENT_TEXT = "";

	/**
	 * Monitor notified once an export attempt finishes, whether it failed or the share was
	 * started.
	 */
	private final Object activeSignal = new Object();

	/**
	 * Set from EXTRA_NAME on each handled intent; JsObject reads it but never sets it, so it uses
	 * the name from the last intent.
	 */
	private String mName;
	private WriterApplication mApplication;
	private WebView mExportWebView;

	/**
	 * Created when the service object is constructed, so it is bound to that thread's looper;
	 * posts from the worker thread therefore run toasts and the share start there.
	 */
	Handler mHandler = new Handler();

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public WordExportService ()	{
		super("WordExportService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent.getAction().equals(ACTION_POST))
		{
			// Assumes the application class is WriterApplication; the cast fails otherwise.
			mApplication = (WriterApplication)this.getApplicationContext();
			mName = intent.getStringExtra(EXTRA_NAME);

			// Display toast.
			mHandler.post(new DisplayToast(this, R.string.exporting, Toast.LENGTH_LONG));

			// Get text.
			String exportHtml = (new Template()).applyTemplate(mApplication,
					"template_mono/export.tpl.html", CONTENT_TEXT, true);

			// An empty template result counts as a failure, and only the error toast is shown.
			if (exportHtml.length()!=0) {
				processHTML(exportHtml);
			} else {
				mHandler.post(new DisplayToast(this, R.string.export_error, Toast.LENGTH_LONG));
			}
		}
	}

	/**
	 * Convert exported HTML into a Word document and share it.
	 * @param exportHtml				HTML code.
	 */
	public void processHTML(String exportHtml) {
		// Declared outside the try so the XSLT result can be read after the block succeeds.
		StringWriter stringWriter;
		try {
			// Convert our mark tags into paragraph tags to preserve the content.
			exportHtml = exportHtml.replaceAll("<mark", "<p");

			// Clean HTML with JTidy.
			Tidy tidy = new Tidy();
			// The XSLT step parses Tidy's output as XML, so it must be XHTML. Numeric entities
			// avoid named ones like &nbsp;, which XML does not define.
			tidy.setXHTML(true);
			tidy.setNumEntities(true);
			tidy.setInputEncoding("UTF-8");
			tidy.setOutputEncoding("UTF-8");
			// Only the body contents are emitted, because the code below wraps them in its own
			// page skeleton.
			tidy.setPrintBodyOnly(true);
			// A wrap length of 0 turns off line wrapping, so Tidy inserts no line breaks into long
			// lines of text.
			tidy.setWraplen(0);

			ByteArrayOutputStream htmlOutput = new ByteArrayOutputStream();
			// The bytes are encoded as UTF-8 to match the input encoding set on Tidy above.
			tidy.parse(new ByteArrayInputStream(exportHtml.getBytes("UTF-8")), htmlOutput);

			// Wrap HTML into a skeleton HTML document.
			exportHtml =
				"<!DOCTYPE html>\n" +
				"<html>\n" +
				"<head>\n" +
				"\t<meta charset=\"UTF-8\" />\n" +
				"\t<meta name=\"generator\" content=\"iA Writer\" />\n" +
				"\t<title></title>\n" +
				"</head>\n" +
				"<body>\n" +
				htmlOutput.toString() +
				"</body>\n" +
				"</html>\n";

			// Transform HTML document into Word XML format.
			StreamSource streamSourceXML =
				new StreamSource(new ByteArrayInputStream(exportHtml.getBytes("UTF-8")));

			Transformer transformer;
			// try-with-resources closes the raw stylesheet stream as soon as it has been compiled
			// into the Transformer.
			try (InputStream xslStream = mApplication.getResources().openRawResource(R.raw.html2wordml)) {
				StreamSource streamSourceXSL =
					new StreamSource(xslStream);
				transformer = TransformerFactory.newInstance().newTransformer(streamSourceXSL);
			}
			stringWriter = new StringWriter();
			Result outputTarget = new StreamResult(stringWriter);
			// The whole WordML result is held in memory in the StringWriter.
			transformer.transform(streamSourceXML, outputTarget);
		} catch (Exception exception) {
			mHandler.post(new DisplayToast(this, R.string.export_error, Toast.LENGTH_LONG));

			synchronized (activeSignal)
			{
				activeSignal.notifyAll();
			}
			return;
		}

		String wordML = stringWriter.getBuffer().toString();
		// An empty transformation result is treated like a failure.
		if (wordML.length()!=0) {

			// Generate Word document.
			final File exportFile = (new WordDocument()).createDocument(mApplication, wordML, mName);

			// A null file means WordDocument could not write the document.
			if (exportFile != null) {
				// Use the Handler to post Runnable.
				mHandler.post(new Runnable() {
					public void run() {
						// Provide the file via our own FileProvider.
						try {
							// The authority must match the FileProvider declared for the app;
							// getUriForFile throws if the file lies outside its configured paths,
							// which the catch below handles.
							Uri uri = FileProvider.getUriForFile(mApplication,
									"net.ia.iawriter.x.fileprovider", exportFile);

							// Start sharing intent.
							Intent intentSend = new Intent(Intent.ACTION_SEND);
							intentSend.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
							intentSend.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_title));
							intentSend.putExtra(Intent.EXTRA_TITLE, getString(R.string.export_title));
							intentSend.putExtra(Intent.EXTRA_STREAM, uri);
							// Lets the receiving app read the content URI without any storage
							// permission of its own.
							intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// Required because the activity is started from a service, not from an
							// activity context.
							intentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentSend);

							synchronized (activeSignal)
							{
								activeSignal.notifyAll();
							}
						} catch (Exception exception) {
							// Also covers the case where no app can handle ACTION_SEND, which
							// produces the no_action_send toast.
							Timber.e(exception);
							mHandler.post(new DisplayToast(WordExportService.this, R.string.no_action_send, Toast.LENGTH_LONG));

							synchronized (activeSignal)
							{
								activeSignal.notifyAll();
							}
						}
					}
				});
			} else {
				mHandler.post(new DisplayToast(this, R.string.export_error, Toast.LENGTH_LONG));

				synchronized (activeSignal)
				{
					activeSignal.notifyAll();
				}
			}
		} else {
			mHandler.post(new DisplayToast(this, R.string.export_error, Toast.LENGTH_LONG));

			synchronized (activeSignal)
			{
				activeSignal.notifyAll();
			}
		}
	}

	/**
	 * JavaScript bridge that receives exported HTML and converts it into a Word document.
	 */
	public class JsObject
	{
		/**
		 * Exposed to page JavaScript, so it runs on a WebView bridge thread rather than the
		 * service's worker thread. It follows the same steps as the service's processHTML, except
		 * that mark tags reach Tidy unchanged.
		 */
		@JavascriptInterface
		public void processHTML(String exportHtml) {
			StringWriter stringWriter;
			try {
				// Clean HTML with JTidy.
				Tidy tidy = new Tidy();
				tidy.setXHTML(true);
				tidy.setNumEntities(true);
				tidy.setInputEncoding("UTF-8");
				tidy.setOutputEncoding("UTF-8");
				tidy.setPrintBodyOnly(true);
				tidy.setWraplen(0);

				ByteArrayOutputStream htmlOutput = new ByteArrayOutputStream();
				tidy.parse(new ByteArrayInputStream(exportHtml.getBytes("UTF-8")), htmlOutput);

				// Wrap HTML into a skeleton HTML document.
				exportHtml =
					"<!DOCTYPE html>\n" +
					"<html>\n" +
					"<head>\n" +
					"\t<meta charset=\"UTF-8\" />\n" +
					"\t<meta name=\"generator\" content=\"iA Writer\" />\n" +
					"\t<title></title>\n" +
					"</head>\n" +
					"<body>\n" +
					htmlOutput.toString() +
					"</body>\n" +
					"</html>\n";

				// Transform HTML document into Word XML format.
				StreamSource streamSourceXML =
					new StreamSource(new ByteArrayInputStream(exportHtml.getBytes("UTF-8")));

				Transformer transformer;
				try (InputStream xslStream = mApplication.getResources().openRawResource(R.raw.html2wordml)) {
					StreamSource streamSourceXSL =
						new StreamSource(xslStream);
					transformer = TransformerFactory.newInstance().newTransformer(streamSourceXSL);
				}
				stringWriter = new StringWriter();
				Result outputTarget = new StreamResult(stringWriter);
				transformer.transform(streamSourceXML, outputTarget);
			} catch (Exception exception) {
				// WordExportService.this supplies the Context, because inside JsObject this is not
				// a Context.
				mHandler.post(new DisplayToast(WordExportService.this, R.string.export_error, Toast.LENGTH_LONG));

				synchronized (activeSignal)
				{
					activeSignal.notifyAll();
				}
				return;
			}

			String wordML = stringWriter.getBuffer().toString();
			if (wordML.length()!=0) {

				// Generate Word document.
				final File exportFile = (new WordDocument()).createDocument(mApplication, wordML, mName);

				if (exportFile != null) {
					// Use the Handler to post Runnable.
					mHandler.post(new Runnable() {
						public void run() {
							// Provide the file via our own FileProvider.
							try {
								Uri uri = FileProvider.getUriForFile(mApplication,
										"net.ia.iawriter.x.fileprovider", exportFile);

								// Start sharing intent.
								Intent intentSend = new Intent(Intent.ACTION_SEND);
								intentSend.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
								intentSend.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_title));
								intentSend.putExtra(Intent.EXTRA_TITLE, getString(R.string.export_title));
								intentSend.putExtra(Intent.EXTRA_STREAM, uri);
								intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intentSend);

								synchronized (activeSignal)
								{
									activeSignal.notifyAll();
								}
							} catch (Exception exception) {
								Timber.e(exception);
								mHandler.post(new DisplayToast(WordExportService.this, R.string.no_action_send, Toast.LENGTH_LONG));

								synchronized (activeSignal)
								{
									activeSignal.notifyAll();
								}
							}
						}
					});
				} else {
					mHandler.post(new DisplayToast(WordExportService.this, R.string.export_error, Toast.LENGTH_LONG));

					synchronized (activeSignal)
					{
						activeSignal.notifyAll();
					}
				}
			} else {
				mHandler.post(new DisplayToast(WordExportService.this, R.string.export_error, Toast.LENGTH_LONG));

				synchronized (activeSignal)
				{
					activeSignal.notifyAll();
				}
			}
		}
	}
}
