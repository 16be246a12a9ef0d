// Stand-in for the gateways, which are network devices: it plays each gateway of a gateways
// file on its own loopback address, so the scanner can be run and tested on this machine.
// Run with Java's source launcher: java stubs/GatewayStub.java stubs/gateways.txt
// File: one block per gateway, blocks separated by a blank line; a block's first line is the
// gateway's address (127.0.0.2, 127.0.0.3, ...), the rest are its "key: value" reply lines.
// Lines that begin with '#' are comments.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GatewayStub {
	
	public static void main(String[] args) throws Exception {
		String PktRequest = "ALI/1.0\r\nrequest: echo\r\n";
		String PktAnswer = "ALI/1.0\r\nresponse: echo\r\nstatus: OK\r\n";
		
		// Read the gateways file: a socket on the gateway's own address and its answer
		List<DatagramSocket> Sockets = new ArrayList<>();
		List<byte[]> Answers = new ArrayList<>();
		String Answer = null;
		List<String> Lines = new ArrayList<>(Files.readAllLines(Paths.get(args[0])));
		Lines.add("");
		for (String line : Lines) {
			if (line.startsWith("#")) continue;
			if (line.trim().isEmpty()) {
				if (Answer != null) Answers.add(Answer.getBytes());
				Answer = null;
			} else if (Answer == null) {
				Sockets.add(new DatagramSocket(new InetSocketAddress(line.trim(), 0)));
				Answer = PktAnswer;
			} else {
				Answer += line + "\r\n";
			}
		}
		
		DatagramSocket Server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 12802));
		System.out.println("Gateway stand-in listening on 127.0.0.1:12802 with " + Sockets.size() + " gateways");
		
		// Answer every echo request once per gateway, each from its own address
		byte[] buff = new byte[1024];
		DatagramPacket msg = new DatagramPacket(buff, buff.length);
		while (true) {
			Server.receive(msg);
			if (!new String(msg.getData(), 0, msg.getLength()).startsWith(PktRequest)) continue;
			for (int i = 0; i < Sockets.size(); i++)
				Sockets.get(i).send(new DatagramPacket(Answers.get(i), Answers.get(i).length, msg.getSocketAddress()));
		}
	}
}
