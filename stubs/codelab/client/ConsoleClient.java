package codelab.client;

import codelab.common.MepaCommand;
import codelab.common.SerializedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

/*
 * Stand-in for the client program: each typed line goes to the server as a MepaCommand, its first
 * word the command and the other words its arguments (a word @path sends the local file path as a
 * SerializedFile); each MepaCommand of the server is printed, the files it holds written in the
 * current folder
 */
public class ConsoleClient {

	// commands whose last argument takes the rest of the line
	private static final Map<String, Integer> WORDS = Map.of("message", 3, "messageToAll", 2);

	public static void main(String[] args) throws Exception
	{
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
		output.flush();
		new Thread(() -> {
			try {
				ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
				while (true) {
					MepaCommand command = (MepaCommand) input.readObject();
					for (Serializable arg : command.getArgs()) {
						if (arg instanceof SerializedFile) ((SerializedFile) arg).write2(new File(((SerializedFile) arg).getFilename()).getName());
					}
					System.out.println(command + " " + Arrays.deepToString(command.getArgs()));
				}
			} catch (Exception e) {
				System.out.println("Connection closed");
				System.exit(0);
			}
		}).start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null) {
			String cmd = line.trim().split(" +")[0];
			if (cmd.isEmpty()) continue;
			String[] words = line.trim().split(" +", WORDS.getOrDefault(cmd, 0));
			Serializable[] cmdArgs = new Serializable[words.length - 1];
			for (int i = 1; i < words.length; i++) {
				File file = new File(words[i].substring(1));
				cmdArgs[i - 1] = words[i].startsWith("@") ? new SerializedFile(file.getName(), file) : words[i];
			}
			output.writeObject(new MepaCommand(cmd, cmdArgs));
			output.flush();
		}
		socket.close();
	}
}
