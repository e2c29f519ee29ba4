/*
 * Holds a file's bytes in memory as a vector of integers so the content can be serialized and
 * written out again elsewhere. The file-reading constructor keeps the name apart from the File it
 * actually reads. The public write methods differ only in how they build the target File before
 * the private write emits each stored value as one byte. A read failure is printed, not thrown,
 * and leaves the content empty or partial.
 */
package codelab.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class SerializedFile implements Serializable {

	private static final long serialVersionUID = 1L;
	private Vector<Integer> contenu;
	private String filename = "empty.txt"; // dummy filename
	
	public String getFilename()
	{
		return filename;
	}
	
	// constructeur vide par defaut
	public SerializedFile()
	{
		contenu = new Vector<Integer>(); 
	}
	
	// constructeurs permettant de charger un fichier eventuellement d'un autre nom
	public SerializedFile(String name)
	{
		this(name, new File(name));
	}
	
	/**
	 * name is what write1 uses later, while given_file is the source that is read, so the two may
	 * differ.
	 */
	public SerializedFile(String name, File given_file)
	{
		contenu = new Vector<Integer>();
		filename=name; 
		try
		{
			FileInputStream fis = new FileInputStream(given_file);
			BufferedInputStream bfis = new BufferedInputStream(fis);

			int r;
			// read yields 0 to 255 for each byte and -1 at end of stream, so every stored Integer
			// fits in one byte.
			while ((r = bfis.read()) != -1) {
				contenu.add(r);
			}
			bfis.close();
			fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
	}
	
	public void write1(String rootDirectory) throws IOException
	{
		// The target is rootDirectory plus the stored name, not the path that was read.
		write(new File(rootDirectory+File.separator+filename));
	}
	
	public void write2(String path) throws IOException
	{
		write(new File(path));
	}
	
	public void write2(File file) throws IOException
	{
		write(file);
	}
	private void write(File file) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bfos = new BufferedOutputStream(fos);

		for (int i=0;i<contenu.size();i++) {
			// byteValue keeps the low eight bits, which restores the original byte because the
			// stored values are 0 to 255.
			bfos.write(contenu.elementAt(i).byteValue());
		}
		
		bfos.flush();
		bfos.close();
		fos.close();	
	}
}
