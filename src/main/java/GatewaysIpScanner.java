/*
 * Finds gateways on the local network by broadcasting a UDP echo request and listing each device
 * that replies. The constructor builds the window, opens the socket and starts a Timer, and then
 * calls startscan, which sends the request and clears the table. Every timer tick passes runscan
 * to the Swing event thread, where it drains replies into the table model. After ten ticks of
 * progress, runscan calls stopscan. ScanActive and ScanProgress tie these steps together, and
 * savefile writes out the hidden record column that runscan filled.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The class is itself the TimerTask, so the constructor schedules this instance and each tick
 * enters run.
 */
public class GatewaysIpScanner extends TimerTask implements ActionListener {
	
	private String AppName = "Examplecorp\u00AE Gateways IP Scanner";
	private String AppVer = "v.1.00";
	
	private Integer UdpPort = 12802;
	/**
	 * Each request and reply is a set of header lines ending in CRLF. A reply must begin with the
	 * head, response and status lines, in that order, before its key/value lines.
	 */
	private String PktHead = "ALI/1.0\r\n";
	private String PktRequest = "request: echo\r\n";
	private String PktResponse = "response: echo\r\n";
	private String PktResStatus = "status: OK\r\n";
	
	private JFrame MainWin;
	private JPanel ContentPane;
	
	private JLabel LogoLabel;
	private JLabel TitleLabel;
	
	private JScrollPane TablePane;
	private DefaultTableModel TableMod;
	private JTable Table;
	
	private JProgressBar Progress;
	private JButton ButtonScan;
	private JButton ButtonSave;
	private JButton ButtonExit;
	
	private InetAddress IpAddress;
	private DatagramSocket UdpSocket;
	/**
	 * True from startscan until stopscan. runscan does nothing while it is false, and startscan
	 * does nothing while it is true.
	 */
	private Boolean ScanActive;
	/**
	 * Counts timer ticks since the scan started, on the same 0 to 10 scale as the progress bar.
	 */
	private Integer ScanProgress;
	
	private Timer timer;
	
	// Escape text for display inside HTML table cells
	private String html(String text) {
		// Device-supplied text is escaped before it goes into the HTML labels, so a reply
		// containing < or & shows as text and does not change the cell layout.
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	// Save file with gateway list
	private void savefile() {
		// Save file dialog
		JFileChooser filedialog = new JFileChooser();
		filedialog.setSelectedFile(new File("gateways.txt"));
		// Nothing is written unless the user approves the dialog. For an existing file, the user
		// must also answer Yes below.
		if (filedialog.showSaveDialog(MainWin) == JFileChooser.APPROVE_OPTION) {
			Boolean save = true;
			
			// File exists?
			if (filedialog.getSelectedFile().exists()) {
				save = false;
				// YES_OPTION and OK_OPTION share the same value, so choosing Yes here allows the
				// file to be overwritten.
				if (JOptionPane.showConfirmDialog(MainWin, "File already exists. Do you want to replace it?", "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					save = true;
				}
			}
			
			if (save) {
				// The file is closed even when a write fails
				try (FileWriter file = new FileWriter(filedialog.getSelectedFile().toString()); BufferedWriter writer = new BufferedWriter(file)) {
					// Write gateway list into file
								
					for(int i = 0; i < TableMod.getRowCount(); i++)
						writer.write(TableMod.getValueAt(i, 7).toString() + "\r\n");
		
					writer.close();
					
					JOptionPane.showMessageDialog(MainWin, "File saved successfully.", "Information", JOptionPane.INFORMATION_MESSAGE);
		
				} catch(Exception e) {
					JOptionPane.showMessageDialog(MainWin, "Cannot save file.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	// Start gateway scan
	private void startscan() {
		// Scanning is active? Terminate...
		if (ScanActive) return;
		
		// Send broadcast UDP packet
		byte[] packet = (PktHead + PktRequest).getBytes();
		// The same request datagram is sent five times, giving each gateway more than one chance
		// to get it, since UDP can drop packets. A failed send is skipped.
		DatagramPacket msg = new DatagramPacket(packet, packet.length, IpAddress, UdpPort);
		for (int i = 0; i < 5; i++)
			try { UdpSocket.send(msg); } catch(IOException e) { }
		
		// Start scan active
		ScanActive = true;
		// Progress restarts at zero. The row count is reset so that replies from an earlier scan
		// cannot count as already listed.
		ScanProgress = 0;
		Progress.setValue(ScanProgress);
		
		// Erase gateway list
		TableMod.setRowCount(0);
	}
	
	// Do gateway scan (called by timer)
	private void runscan() {		
		// Scanning is not active? Terminate...
		if (!ScanActive) return;
		
		// Wait for gateway responses
		byte[] buff = new byte[1024];
		DatagramPacket msg = new DatagramPacket(buff, buff.length);
		
		// Reads at most 100 datagrams per tick. The socket's 1 ms timeout makes receive throw once
		// no reply is waiting, which ends the loop early, so a tick only takes what has already
		// arrived.
		for (int i = 0; i < 100; i++) {
			
			try { UdpSocket.receive(msg); } catch(IOException e) { break; }
			
			// Check packet content
			String pkt = new String(msg.getData(), 0, msg.getLength());
			// Only replies that start with the exact head, response and status lines are parsed.
			// Anything else, including other traffic on the port, is skipped.
			String ans = PktHead + PktResponse + PktResStatus;
			if (pkt.startsWith(ans)) {
				
				pkt = pkt.substring(ans.length());
				
				// The sender's address, not any field in the packet, identifies the gateway. It is
				// stored in hidden model column 6.
				String ip = msg.getAddress().getHostAddress();
				
				// Is this gateway already in list?
				Boolean listed = false;
				// A gateway that answers more than one of the five requests is added only once,
				// found by its address in column 6.
				for(int j = 0; j < TableMod.getRowCount(); j++)
					if (ip.compareTo(TableMod.getValueAt(j, 6).toString()) == 0) listed = true;
				
				// Add new record into gateway list
				if (!listed) {
					// Fields missing from a reply stay empty strings, so every column and the
					// saved record always have a value.
					String line;
					String desc = "";
					String firm = "";
					String boot = "";
					String mac = "";
					String ser = "";
					String licactive = "";
					String liclimits = "";
					String licstatus = "";
					String nets = "";

					Integer pos;
					// Each pass takes one line up to '\n' and then drops it from pkt. Text after
					// the last newline is never parsed.
					while ((pos = pkt.indexOf('\n')) >= 0) {
						line = pkt.substring(0, pos);
						// Cuts the line at its first '\r', removing the CRLF terminator.
						if (line.indexOf('\r') >= 0) line = line.substring(0, line.indexOf('\r'));
						
						String Description = "description: ";
						// The length test requires a non-empty value, so a line like "description:
						// " with nothing after it leaves desc unchanged. If a key repeats, the
						// last occurrence wins.
						if (line.length() > Description.length() && line.substring(0, Description.length()).compareTo(Description) == 0) desc = line.substring(Description.length()); 
						String Firmware = "firmware-version: ";
						if (line.length() > Firmware.length() && line.substring(0, Firmware.length()).compareTo(Firmware) == 0) firm = line.substring(Firmware.length()); 
						String Bootware = "bootware-version: ";
						if (line.length() > Bootware.length() && line.substring(0, Bootware.length()).compareTo(Bootware) == 0) boot = line.substring(Bootware.length()); 
						String MacAddress = "mac-address: ";
						if (line.length() > MacAddress.length() && line.substring(0, MacAddress.length()).compareTo(MacAddress) == 0) mac = line.substring(MacAddress.length()); 
						String SerialNum = "serial-number: ";
						if (line.length() > SerialNum.length() && line.substring(0, SerialNum.length()).compareTo(SerialNum) == 0) ser = line.substring(SerialNum.length()); 
						String LicActive = "licence-active: ";
						if (line.length() > LicActive.length() && line.substring(0, LicActive.length()).compareTo(LicActive) == 0) licactive = line.substring(LicActive.length()); 
						String LicLimits = "licence-limitation: ";
						if (line.length() > LicLimits.length() && line.substring(0, LicLimits.length()).compareTo(LicLimits) == 0) liclimits = line.substring(LicLimits.length()); 
						String LicStatus = "licence-status: ";
						if (line.length() > LicStatus.length() && line.substring(0, LicStatus.length()).compareTo(LicStatus) == 0) licstatus = line.substring(LicStatus.length()); 
						String Networks = "networks: ";
						if (line.length() > Networks.length() && line.substring(0, Networks.length()).compareTo(Networks) == 0) nets = line.substring(Networks.length()); 
						
						pkt = pkt.substring(pos + 1);
					}
					
					// Create table record
					String rec = desc + ";" + ip + ";" + mac + ";" + ser + ";" + firm + ";" + boot + ";" + licactive + ";" + liclimits + ";" + licstatus + ";" + nets;
					
					// Add record into the table
					TableMod.insertRow(0, new String[] { "<html><body>" + html(desc) + "</body></html>", "<html><body>" + html(ip) + "<br>" + html(mac) + "</body></html>", "<html><body>" + html(ser) + "</body></html>", "<html><body>" + html(firm) + "<br>" + html(boot) + "</body></html>", "<html><body>" + html(licactive) + "<br>" + html(liclimits) + "<br>" + html(licstatus) + "</body></html>", "<html><body>" + html(nets) + "</body></html>", ip, rec });
				}
			}
		}
		
		// Scanning finished?
		if (ScanProgress >= 10) {
			// Ticks are counted from zero. The progress value reaches 10 on the tenth tick, and
			// the eleventh tick drains replies once more and then stops, about 1.1 s after the
			// scan starts.
			stopscan();
			return;
		}
		
		// Update progress bar
		ScanProgress++;
		Progress.setValue(ScanProgress);
	}
	
	// Stop gateway scan
	private void stopscan() {
		// Scanning is not active? Terminate...
		if (!ScanActive) return;
		
		// Stop scan active
		ScanActive = false;
		// Resetting to zero empties the bar, so a finished scan looks the same as an idle one.
		ScanProgress = 0;
		Progress.setValue(ScanProgress);
	}
	
	// Main procedure
	public static void main(String[] args) {
		new GatewaysIpScanner();
	}
	
	// Class constructor
	public GatewaysIpScanner() {
		
		// Create main window
		MainWin = new JFrame(AppName + " " + AppVer);
		// Closing the window ends the JVM, which also ends the non-daemon Timer thread.
		MainWin.setDefaultCloseOperation(MainWin.EXIT_ON_CLOSE);
		
		URL IconFile = getClass().getResource("/img/icon.png");
		if (IconFile != null) {
			ImageIcon Icon = new ImageIcon(IconFile);
			MainWin.setIconImage(Icon.getImage());
		}
		
		// Set content size
	    ContentPane = new JPanel(null);
		ContentPane.setPreferredSize(new Dimension(1000, 640));
		ContentPane.setBackground(Color.WHITE);
		MainWin.setContentPane(ContentPane);
        MainWin.setResizable(false);
		MainWin.pack();
		
		MainWin.setLocationRelativeTo(null);
		
		// Add the logo image
		URL LogoFile = getClass().getResource("/img/logo.png");
		if (LogoFile != null) {
			LogoLabel = new JLabel(new ImageIcon(LogoFile));
			LogoLabel.setBounds(10, 10, 140, 100);
			ContentPane.add(LogoLabel);
		}
		
		// Add the title image
		URL TitleFile = getClass().getResource("/img/title.png");
		if (TitleFile != null) {
			TitleLabel = new JLabel(new ImageIcon(TitleFile));
			TitleLabel.setBounds(160, 10, 810, 100);
			ContentPane.add(TitleLabel);
		}
		 
		// Create the gateway list
 		TableMod = new DefaultTableModel();
		
		Table = new JTable(TableMod);
		Table.getTableHeader().setPreferredSize(new Dimension(Table.getColumnModel().getTotalColumnWidth(), 32));
		Table.setRowHeight(52);
		
		TableMod.addColumn("<html><body>Device name</body></html>");
		TableMod.addColumn("<html><body>IP address<br>MAC address</body></html>");
		TableMod.addColumn("<html><body>Serial Number</body></html>");
		TableMod.addColumn("<html><body>Firmware<br>Bootware</body></html>");
		TableMod.addColumn("<html><body>Licence</body></html>");
		TableMod.addColumn("<html><body>Networks</body></html>");
		TableMod.addColumn("");
		TableMod.addColumn("");
		
		// Columns 6 and 7 leave the view but stay in the model, so getValueAt(i, 6) and
		// getValueAt(i, 7) still work. Column 7 is removed first because removing column 6 first
		// would move 7 down to index 6.
		Table.removeColumn(Table.getColumnModel().getColumn(7));
		Table.removeColumn(Table.getColumnModel().getColumn(6));

		TablePane = new JScrollPane(Table);
		TablePane.setBounds(10, 120, 980, 440);
		
		Table.getColumnModel().getColumn(0).setPreferredWidth(200);
		Table.getColumnModel().getColumn(1).setPreferredWidth(160);
		Table.getColumnModel().getColumn(2).setPreferredWidth(160);
		Table.getColumnModel().getColumn(3).setPreferredWidth(100);
		Table.getColumnModel().getColumn(4).setPreferredWidth(200);
		Table.getColumnModel().getColumn(5).setPreferredWidth(160);
		
		// All six visible columns share one hidden text field as their editor.
		JTextField ValueText = new JTextField();
		ValueText.setVisible(false);
		Table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(ValueText));
		Table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ValueText));
		Table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(ValueText));
		Table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(ValueText));
		Table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(ValueText));
		Table.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(ValueText));
		
		ContentPane.add(TablePane);
				
		// Add progress bar
		Progress = new JProgressBar(0, 10);
		Progress.setBounds(10, 570, 770, 60);
		Progress.setValue(0);
		ContentPane.add(Progress);
		
		// Add SCAN button
		ButtonScan = new JButton(new ImageIcon(getClass().getResource("/img/button-scan.png")));
		// The icon, logo and title images are optional, but the button images are not
		// null-checked, so each must be on the classpath.
		ButtonScan.setRolloverIcon(new ImageIcon(getClass().getResource("/img/button-scan-hover.png")));
		ButtonScan.setBounds(790, 570, 60, 60);
		ButtonScan.addActionListener(this);
		ContentPane.add(ButtonScan);
		
		// Add SAVE button
		ButtonSave = new JButton(new ImageIcon(getClass().getResource("/img/button-save.png")));
		ButtonSave.setRolloverIcon(new ImageIcon(getClass().getResource("/img/button-save-hover.png")));
		ButtonSave.setBounds(860, 570, 60, 60);
		ButtonSave.addActionListener(this);
		ContentPane.add(ButtonSave);
		
		// Add EXIT button
		ButtonExit = new JButton(new ImageIcon(getClass().getResource("/img/button-exit.png")));
		ButtonExit.setRolloverIcon(new ImageIcon(getClass().getResource("/img/button-exit-hover.png")));
		ButtonExit.setBounds(930, 570, 60, 60);
		ButtonExit.addActionListener(this);
		ContentPane.add(ButtonExit);
			
		// Show main window
		MainWin.setVisible(true);
		
		// Create broadcast address and UDP socket
		try { IpAddress = InetAddress.getByName(System.getProperty("gateways.address", "255.255.255.255")); } catch (UnknownHostException e1) { };
		// The 1 ms read timeout keeps runscan from blocking the event thread while it waits for
		// replies.
		try { UdpSocket = new DatagramSocket(); UdpSocket.setSoTimeout(1); } catch (SocketException e) { }
		
		// Create timer
		ScanActive = false;
		ScanProgress = 0;
		timer = new Timer();
		// Every 100 ms, first after a 100 ms delay, the Timer thread hands runscan() to the event
		// dispatch thread, so the table and scan state change there, as the buttons change them.
		timer.schedule(this, 100, 100);
		
		// Start gateway scan
		startscan();
	}
	
	// Timer handler
	@Override
	public void run() { SwingUtilities.invokeLater(this::runscan); }

	// Buttons handler
	@Override
	public void actionPerformed(ActionEvent event) {
		// A second Scan press during a scan is ignored by startscan. A press after it ends clears
		// the list and broadcasts again.
		if (event.getSource() == ButtonScan) startscan();
		if (event.getSource() == ButtonSave) savefile();
		if (event.getSource() == ButtonExit) System.exit(0);
	}
}
