/*
 * Starts GatewayStub as a child JVM fed a two-gateway file, runs the scanner's main against it,
 * then finds the table, progress bar and buttons in the first frame and waits for the opening scan
 * to end. Both tests share these static widgets and the one stub process. They drive the UI by
 * posting clicks to the event dispatch thread and polling with await until a window or value
 * appears, and stop ends the stub and the frame after all tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the scanner as main starts it, against the gateway stand-in from stubs/ on loopback.
class GatewaysIpScannerTest {
	
	/**
	 * Static so the BeforeAll method can write the gateways file here; the save test also puts its
	 * file here.
	 */
	@TempDir
	static Path Dir;
	
	private static Process Stub;
	private static JFrame MainWin;
	private static JTable Table;
	private static JProgressBar Progress;
	/**
	 * Filled in content-pane order; the tests treat index 0 as SCAN and index 1 as SAVE.
	 */
	private static List<JButton> Buttons = new ArrayList<>();
	
	@BeforeAll
	static void scan() throws Exception {
		// Two gateways: markup in a description, and a key given with an empty value
		Path gateways = Dir.resolve("gateways.txt");
		Files.writeString(gateways, "127.0.0.2\ndescription: Office <main>\nmac-address: 00:11:22:33:44:02\nserial-number: SN-2\nfirmware-version: 2.4.1\nbootware-version: 1.1.0\nlicence-active: yes\nlicence-limitation: 16 devices\nlicence-status: valid\nnetworks: 192.168.1.0/24\n\n"
				+ "127.0.0.3\ndescription: Warehouse\nmac-address: 00:11:22:33:44:03\nserial-number: \nfirmware-version: 2.3.7\nbootware-version: 1.0.9\nlicence-active: no\nlicence-limitation: 4 devices\nlicence-status: expired\nnetworks: 10.0.0.0/16\n");
		// Runs the current JVM's launcher in source-file mode, and the relative stubs path
		// resolves against the working directory.
		Stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayStub.java", gateways.toString()).redirectErrorStream(true).start();
		// Blocks until the stub's first output line, which it prints only after opening every
		// socket. Because errors are redirected into this stream, a startup failure shows up in
		// the assertion message.
		String line = new BufferedReader(new InputStreamReader(Stub.getInputStream())).readLine();
		assertTrue(line != null && line.contains("listening"), "stand-in did not start (is port 12802 free?): " + line);
		
		System.setProperty("gateways.address", "127.0.0.1");
		GatewaysIpScanner.main(new String[0]);
		// Relies on the scanner's window being the first Frame known to the JVM, and on it being a
		// JFrame.
		MainWin = (JFrame) Frame.getFrames()[0];
		for (Component c : MainWin.getContentPane().getComponents()) {
			if (c instanceof JScrollPane) Table = (JTable) ((JScrollPane) c).getViewport().getView();
			if (c instanceof JProgressBar) Progress = (JProgressBar) c;
			if (c instanceof JButton) Buttons.add((JButton) c);
		}
		scanned();
	}
	
	@AfterAll
	static void stop() {
		if (Stub != null) Stub.destroy();
		if (MainWin != null) MainWin.dispose();
	}
	
	@Test
	void scanListsEachGatewayOnceNewestOnTop() throws Exception {
		// SCAN lists them again, and the table is changed only on the event dispatch thread
		List<String> offEdt = new CopyOnWriteArrayList<>();
		// Any model event fired off the EDT adds its thread name, so an empty list proves every
		// table update went through the EDT.
		Table.getModel().addTableModelListener(e -> { if (!SwingUtilities.isEventDispatchThread()) offEdt.add(Thread.currentThread().getName()); });
		SwingUtilities.invokeLater(Buttons.get(0)::doClick);
		scanned();
		assertEquals(List.of(), offEdt);
		
		assertEquals(6, Table.getColumnCount());
		// Still two rows although the table was filled before this SCAN, so a rescan replaces rows
		// instead of adding to them.
		assertEquals(2, Table.getRowCount());
		String[][] expected = {
			{ "Warehouse", "127.0.0.3<br>00:11:22:33:44:03", "", "2.3.7<br>1.0.9", "no<br>4 devices<br>expired", "10.0.0.0/16" },
			{ "Office &lt;main&gt;", "127.0.0.2<br>00:11:22:33:44:02", "SN-2", "2.4.1<br>1.1.0", "yes<br>16 devices<br>valid", "192.168.1.0/24" } };
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 6; col++)
				assertEquals("<html><body>" + expected[row][col] + "</body></html>", Table.getValueAt(row, col));
	}
	
	@Test
	void saveWritesOneRecordPerRowAndAsksBeforeReplacing() throws Exception {
		File file = Dir.resolve("saved.txt").toFile();
		
		JOptionPane saved = save(file);
		assertEquals("File saved successfully.", saved.getMessage());
		SwingUtilities.invokeAndWait(() -> saved.setValue(JOptionPane.OK_OPTION));
		// Saved fields are the raw, unescaped values joined by ';', with the empty serial number
		// kept as an empty field.
		assertArrayEquals(new String[] {
			"Warehouse;127.0.0.3;00:11:22:33:44:03;;2.3.7;1.0.9;no;4 devices;expired;10.0.0.0/16",
			"Office <main>;127.0.0.2;00:11:22:33:44:02;SN-2;2.4.1;1.1.0;yes;16 devices;valid;192.168.1.0/24" },
			Files.readAllLines(file.toPath()).toArray());
		
		// Saving over the file asks first; No keeps what is there
		Files.writeString(file.toPath(), "kept");
		JOptionPane question = save(file);
		assertEquals("File already exists. Do you want to replace it?", question.getMessage());
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.NO_OPTION));
		// Runs once the SAVE handler has returned
		SwingUtilities.invokeAndWait(() -> { });
		// This is read only after the queued empty task has run, so "kept" shows that answering No
		// wrote nothing.
		assertEquals("kept", Files.readString(file.toPath()));
	}
	
	// The scan has ended once the progress bar has moved and is back at 0
	private static void scanned() throws InterruptedException {
		// Waiting first for a value above 0 keeps a check made before the scan starts from passing
		// at once.
		await(() -> Progress.getValue() > 0 ? Progress : null);
		await(() -> Progress.getValue() == 0 ? Progress : null);
	}
	
	// Press SAVE, choose the file in the chooser and return the dialog that follows
	private static JOptionPane save(File file) throws Exception {
		SwingUtilities.invokeLater(Buttons.get(1)::doClick);
		// Polled because the handler shows the chooser modally on the EDT and stays there until
		// approveSelection.
		JFileChooser chooser = await(() -> showing(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
		return await(() -> showing(JOptionPane.class));
	}
	
	private static <T> T showing(Class<T> type) {
		for (Window window : Window.getWindows())
			if (window.isShowing() && window != MainWin) {
				T found = find(window, type);
				if (found != null) return found;
			}
		return null;
	}
	
	/**
	 * Searches the component tree depth-first, and the first instance found in child order wins.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) return found;
			}
		}
		return null;
	}
	
	/**
	 * Polls up to 500 times, 20 ms apart (about 10 seconds), and returns the first non-null
	 * result.
	 */
	private static <T> T await(Supplier<T> check) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			T result = check.get();
			if (result != null) return result;
			Thread.sleep(20);
		}
		// Fails the test instead of letting it hang when the condition never holds.
		throw new AssertionError("timed out");
	}
}
