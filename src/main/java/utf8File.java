import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class utf8File {

	private Scanner src=null;
	private OutputStreamWriter dest=null;

	public boolean open(String Name)
	{
		FileInputStream fis=null;
		try {
			fis = new FileInputStream(Name);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			System.out.println(Name+ " not found");
			return false;
		}
        try {
        	InputStreamReader isr=new InputStreamReader(fis, "UTF8");
			src = new Scanner(isr);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			src.close();
			return false;
		}
		return true;
	}

	 /**
     * ouvre en écriture, encodé en utf8, le fichier de nom donné
     */
    public boolean openWrite(String Name)
    {
    	FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(Name);
		} catch (FileNotFoundException e)
		{
			return false;
		}
    	try
		{
    		dest=new OutputStreamWriter(fos,"UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return false;
		}
    	return true;
    }

	public String nextLine()
	{
		String S="";
		//les lignes vides sont sautées, une chaine vide ne plante donc pas charAt(0)
		//un commentaire commence par #
		do
		try{
			S=src.nextLine();
		}catch(NoSuchElementException e)
		{
			S=null;
			src.close();
			return S;
		}
		while(S.isEmpty() || S.charAt(0)=='#');
		return S;
	}

	public void writeln(String S) throws IOException
	{
		// Ajout d'un String
		dest.write(S);
		//  Ajout d'un saut de ligne
		dest.write(System.getProperty("line.separator"));
	}
	public void close()
	{
		if(src!=null)
			src.close();
		if(dest!=null)
			try {
				dest.close();
			} catch (IOException e) {
				return;
			}
	}
}
