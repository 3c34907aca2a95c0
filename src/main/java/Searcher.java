import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Searcher {
    String[] Entries;
    int NbEntries;
    static String actualSearch;
    static String localSearch;

    /**
     * comparateur d'entrées du dictionnaire
     * met en tête les entrées dont les caractères correspondent à la recherche,
     * puis les plus courtes,
     * puis l'ordre lexicographique des prononciations
     */
    static class EntryComparator implements Comparator<String> {
        //rend un négatif si le premier argument doit être rangé avant le second
        public int compare(String e0, String e1) {
            // Entries must contain a space, and later a [...] pinyin, or substring throws.
            String c0 =  e0.substring(0,e0.indexOf(' '));
            String c1 =  e1.substring(0,e1.indexOf(' '));
            //en tête:les chaines en tête données par l'utilisateur
            if(c0.matches(localSearch)&& !c1.matches(localSearch))
                return -1;
            if(c1.matches(localSearch) && !c0.matches(localSearch))
                return 1;
            //ensuite la plus courte en tête
            String py0 = e0.substring(e0.indexOf('[')+1, e0.indexOf(']'));
            String py1 = e1.substring(e1.indexOf('[')+1, e1.indexOf(']'));
            if(c0.length()<c1.length())
                return -1;
            if(c1.length()<c0.length())
                return 1;
            return py0.compareTo(py1);
        }

    }

    static Stack<Integer> stackFirstEntry = new Stack<Integer>();

    // the dictionary needs the main window parameters
    Shell shell;
    public Searcher(Shell s){
        shell=s;
    }
    /**
     * interprète un texte tapé avec @ (ou ? après une lettre) comme valant 12345, &lt; et &gt; comme limites de mot
     * et les parenthèses comme crochets
     */
    String interpret(String S){
        // The < and > word limits become \b. Literal brackets are escaped before ( and ) are
        // turned into brackets, so the classes made from parentheses stay unescaped.
        S=S.replaceAll("\\<", "\\\\b");
        S=S.replaceAll("\\>", "\\\\b");
        S=S.replaceAll("\\[", "\\\\[");
        S=S.replaceAll("\\]", "\\\\]");
        S=S.replaceAll("@", "[12345]");
        // A ? after a letter or colon stands for any tone: "ma?" becomes "ma[12345]".
        S=S.replaceAll("([a-z:])\\?", "$1[12345]");
        S=S.replace("(", "[");
        S=S.replace(")", "]");
        return S;
    }


    /**
     * @return S sans les virgules pleine chasse
     */
    String noComma(String S)
    {
        S=S.replaceAll("\uff0c", "");
        return S;
    }

    /**
     * @return le pinyin du mot sans tons
     */
    String pinyin(String S){
        S=S.substring(S.indexOf('[')+1,S.indexOf(']'));
        // Drops each tone digit and the space after it: "Ni3 hao3" gives "nihao".
        S=S.replaceAll("[12345] ?","").toLowerCase();

        return S;
    }
    /**
     *
     * @param SearchStr : la ligne tapée par l'utilisateur
     * @param Dict : le dictionnaire
     * @param DictSize : taille du dictionnaire
     * @param variants : les lignes de caractères traditionnels et simplifiés équivalents
     * @param variantSize : nombre de lignes de variantes
     * @param single : on cherche caractère par caractère
     */
    public void search(String SearchStr, String[] Dict, int DictSize, String[] variants,int variantSize, boolean single)
    {
        localSearch=interpret(SearchStr.trim().toLowerCase());
        System.out.print("searchstr is:"+SearchStr);
        System.out.print("localstr is:"+localSearch);
        Entries =new String[1000];
        //mots AND séparés par &
        String[] AndBits = localSearch.split("&");
        if(AndBits.length>1)
        {
            // Each &-separated part becomes a lookahead, so "a&b" gives "(?=.*a)(?=.*b)" and the
            // parts may match in any order.
            localSearch="";
            //chaque morceau devient une assertion en avant
            for(String bit:AndBits)
                localSearch+="(?=.*"+bit+")";
        }
        actualSearch="";
        //met les différentes variantes dans les crochets
        for(int i=0;i<localSearch.length();i++)
        {
            String add=""+localSearch.charAt(i);
            for(int k=0;k<variantSize;k++)
            {
                // If a character appears in several variant lines, the last one wins.
                if(variants[k].contains(""+localSearch.charAt(i)))
                    add="["+variants[k]+"]";
            }
            actualSearch+=add;
        }
        System.out.println("local search:"+actualSearch);
        //vérifie que le motif est valide
        try
        {
            // Compiled only to check the pattern. Matching below recompiles it through
            // String.matches.
            Pattern.compile(".*"+actualSearch+".*");
        }
        catch(PatternSyntaxException e)
        {
            MessageBox mb = new MessageBox(shell,SWT.OK);
            mb.setMessage("invalid search string:\n"+actualSearch);
            mb.open();
            actualSearch="";
            NbEntries=0;
            return;
        }
        NbEntries=0;
        // Stops at 1000, the size of Entries.
        for(int i=0;(i<DictSize & NbEntries<1000);i++)
        {
            if(
                    (!single && noComma(Dict[i]).matches(".*"+actualSearch+".*"))
                            ||(single && ( (Dict[i].charAt(0)==SearchStr.charAt(0) && Dict[i].charAt(1)==' ')
                            ||(Dict[i].charAt(2)==SearchStr.charAt(0) && Dict[i].charAt(1)==' '))))
            {
                System.out.println("search found: "+Dict[i]);
                // "/a/b/" becomes "a; b.": the first slash goes, the last becomes a period, and
                // the rest become "; ".
                String S=Dict[i].replaceFirst("/", "");
                S=S.replaceFirst("/$", ".");
                Entries[NbEntries++]=S.replaceAll("/", "; ");
            }
        }
        if(!single)
        {
            for(int i=0;(i<DictSize & NbEntries<1000);i++)
            {
                // Adds pinyin matches that the first pass did not already take, so no entry is
                // added twice.
                if(pinyin(Dict[i]).matches(".*\\b"+localSearch.toLowerCase()+"\\b.*") && !noComma(Dict[i]).matches(".*"+actualSearch+".*"))
                {
                    String S=Dict[i].replaceFirst("/", "");
                    S=S.replaceFirst("/$", ".");
                    Entries[NbEntries++]=S.replaceAll("/", "; ");
                }
            }
            System.out.printf("Entries found: %d",NbEntries);
        }
        stackFirstEntry.clear();
        System.out.println("search done for "+SearchStr);
        // Only the filled part is sorted, because the comparator cannot take null slots.
        String[] Ent=new String[NbEntries];
        System.arraycopy(Entries, 0,Ent, 0, NbEntries);
        //trie Ent
        Arrays.sort(Ent, new EntryComparator());
        //copie vers Entries
        System.arraycopy(Ent, 0, Entries, 0, NbEntries);
        System.out.println("sort done");
    }
}
