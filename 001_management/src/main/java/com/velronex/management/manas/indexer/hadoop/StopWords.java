/*
 * Decides whether a token is a stop word by looking it up in a fixed word list, which is loaded
 * into a hash set once, when the class initializes. isStopWord first splits the token on a double
 * underscore. If there is a second piece, the token counts as a stop word when that piece parses
 * as an int or is itself in the set; otherwise the whole token is looked up. The list holds full
 * words alongside shortened forms such as "alwai" and "accordingli", so a token matches in either
 * spelling. All state is static and shared by every caller.
 */
package com.velronex.management.manas.indexer.hadoop;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StopWords {
  /**
   * Built from the array below in the static initializer and only read afterwards; every call to
   * isStopWord consults this one shared instance.
   */
  private static Set<String> stopWordSet;

  // Additional words to stop
  static final String[] ADDTIONAL_STOP_WORDS = { "a", "abl", "able", "about", "abov", "above", "accor",
      "according", "accordingli", "accordingly", "across", "actual", "actually", "after",
      "afterward", "afterwards", "again", "against", "ain't", "albeit", "all", "allow", "allows",
      "almost", "alon", "alone", "along", "alreadi", "already", "also", "although", "alwai",
      "always", "am", "among", "amongst", "amp", "an", "and", "ani", "ank", "anoth", "another",
      "any", "anybodi", "anybody", "anyhow", "anyon", "anyone", "anyth", "anything", "anywai",
      "anyway", "anyways", "anywher", "anywhere", "apart", "appear", "appreci", "appreciate",
      "appropri", "appropriate", "ar", "are", "aren't", "around", "as", "a's", "asid", "aside",
      "asp", "at", "avail", "available", "awai", "away", "awfulli", "awfully", "b", "be", "becam",
      "became", "becaus", "because", "becom", "become", "becomes", "becoming", "been", "bef",
      "befor", "before", "beforehand", "behind", "being", "below", "besid", "beside", "besides",
      "best", "better", "between", "beyond", "blank", "both", "but", "by", "c", "came", "can",
      "cannot", "cant", "can't", "certain", "certainli", "certainly", "cheap", "clearli", "clearly",
      "c'mon", "com", "come", "comes", "concern", "concerning", "consequ", "consequently",
      "consid", "consider", "considering", "correspond", "corresponding", "could", "couldn't",
      "cours", "course", "c's", "cur", "current", "d", "definit", "definitely", "describ",
      "described", "despit", "despite", "did", "didn't", "differ", "different", "do", "doc", "doe",
      "does", "doesn't", "doing", "done", "don't", "down", "downward", "downwards", "dure", "during",
      "e", "each", "ee", "eg", "eight", "either", "els", "else", "elsewher", "elsewhere", "enough",
      "entir", "entirely", "ereon", "es", "especi", "especially", "et", "etc", "even", "ever",
      "everi", "every", "everybodi", "everybody", "everyon", "everyone", "everyth", "everything",
      "everywher", "ex", "exactli", "exactly", "except", "f", "far", "few", "fifth", "first",
      "five", "follow", "followed", "following", "follows", "for", "former", "formerli", "formerly",
      "forth", "four", "free", "from", "further", "furthermor", "furthermore", "g", "get", "gets",
      "getting", "gif", "give", "given", "gives", "go", "goe", "goes", "going", "gone", "got",
      "gotten", "h", "ha", "had", "hadn't", "happen", "happens", "hardly", "hardly", "has",
      "hasn't", "hav", "have", "haven't", "having", "he", "hello", "help", "henc", "hence", "her",
      "here", "hereaft", "hereafter", "herebi", "hereby", "herein", "here's", "hereupon", "hers",
      "herself", "he's", "hi", "him", "himself", "his", "hither", "hopefulli", "hopefully", "how",
      "howbeit", "howev", "however", "htm", "html", "http", "i", "i'd", "ie", "if", "ignor",
      "ignored", "i'll", "i'm", "img", "immedi", "immediate", "in", "inasmuch", "inc", "inde",
      "indeed", "indic", "indicate", "indicates", "inner", "insofar", "instead", "into", "inward",
      "iously", "is", "isn't", "it", "it'd", "it'll", "its", "it's", "itself", "j", "jpg", "just",
      "k", "keep", "keeps", "kept", "know", "known", "knows", "l", "last", "late", "lately",
      "later", "latter", "latterli", "latterly", "least", "left", "less", "lest", "let", "let's",
      "like", "liked", "likely", "link", "littl", "little", "m", "ma", "mai", "mainli", "mainly",
      "mani", "many", "may", "mayb", "me", "meanwhil", "meanwhile", "mere", "merely", "might",
      "more", "moreov", "moreover", "most", "mostli", "mostly", "much", "must", "my", "myself", "n",
      "name", "namely", "nbsp", "nd", "ndicated", "near", "nearli", "nearly", "necessari",
      "necessary", "need", "needs", "neither", "net", "never", "nevertheless", "news", "next",
      "nine", "no", "nobodi", "nobody", "non", "none", "noon", "noone", "nor", "normal", "normally",
      "not", "noth", "nothing", "novel", "now", "nowher", "nowhere", "null", "num", "o", "obvious",
      "obviously", "of", "off", "often", "oh", "ok", "okai", "okay", "old", "on", "onc", "once",
      "one", "ones", "onli", "only", "onto", "or", "orehand", "org", "other", "others", "otherwis",
      "otherwise", "ought", "our", "ours", "ourselv", "ourselves", "out", "outsid", "outside",
      "over", "overal", "overall", "own", "p", "particular", "particularli", "particularly", "pdf",
      "per", "perhap", "perhaps", "php", "place", "placed", "pleas", "please", "plu", "plus",
      "possibl", "possible", "presum", "presumably", "probabl", "probably", "provid", "q", "que",
      "quit", "quite", "quot", "qv", "r", "rather", "rd", "re", "realli", "really", "reason",
      "reasonably", "regard", "regarding", "regardless", "regards", "rel", "relatively", "rently",
      "respect", "respectively", "right", "s", "sai", "said", "same", "saw", "say", "saying", "says",
      "second", "secondli", "secondly", "see", "seeing", "seem", "seemed", "seeming", "seems",
      "seen", "self", "selv", "selves", "sensibl", "sensible", "sent", "ser", "seriou", "serious",
      "seven", "sever", "several", "shall", "she", "should", "shouldn't", "sinc", "since", "six",
      "so", "some", "somebodi", "somebody", "somehow", "someon", "someone", "someth", "something",
      "sometim", "sometime", "sometimes", "somewhat", "somewher", "somewhere", "soon", "sorri",
      "sorry", "specifi", "specified", "specify", "specifying", "still", "such", "sup", "sure", "t",
      "tab", "take", "taken", "tell", "tend", "tends", "th", "than", "thank", "thanks", "thanx",
      "that", "thats", "that's", "the", "thei", "thei'd", "thei'll", "their", "thei're", "theirs",
      "thei've", "them", "themselv", "themselves", "then", "thenc", "thence", "there", "thereaft",
      "thereafter", "therebi", "thereby", "therefor", "therefore", "therein", "theres", "there's",
      "thereupon", "these", "they", "they'd", "they'll", "they're", "they've", "thi", "third",
      "this", "thorough", "thoroughli", "thoroughly", "those", "though", "thr", "three", "through",
      "throughout", "thru", "thu", "thus", "to", "toc", "togeth", "together", "too", "took", "top",
      "toward", "towards", "tri", "tried", "tries", "truli", "truly", "try", "trying", "t's", "twice",
      "two", "u", "un", "under", "unfortun", "unfortunately", "unless", "unlik", "unlikely", "until",
      "unto", "up", "upon", "us", "use", "used", "useful", "uses", "using", "usual", "usually",
      "uucp", "v", "valu", "value", "variou", "various", "veri", "very", "vi", "via", "viz", "vs",
      "w", "wa", "want", "wants", "was", "wasn't", "we", "we'd", "welcom", "welcome", "well", "we'll",
      "went", "were", "we're", "weren't", "we've", "wh", "what", "whatev", "whatever", "what's",
      "whatsoev", "whatsoever", "when", "whenc", "whence", "whenev", "whenever", "whensoev",
      "whensoever", "where", "wherea", "whereaft", "whereafter", "whereas", "whereat", "wherebi",
      "whereby", "wherefrom", "wherein", "whereinto", "whereof", "whereon", "where's", "whereto",
      "whereunto", "whereupon", "wherev", "wherever", "wherewith", "whether", "which", "whichev",
      "whichever", "whichsoev", "whichsoever", "while", "whilst", "whither", "who", "whoever",
      "whole", "whom", "whomev", "whomever", "whomsoev", "whomsoever", "who's", "whose", "whosoev",
      "whosoever", "why", "will", "willing", "with", "within", "without", "wonder", "won't", "would",
      "wouldn't", "www", "x", "y", "yahoo", "ybe", "ye", "yes", "yet", "you", "you'd", "you'll",
      "your", "you're", "yours", "yourself", "yourselv", "yourselves", "you've", "z", "zero", "html",
      "font", "size", "de", "en", "al", "body" };

  static {
    // HashSet copies the entries out of the fixed-size list view, giving constant average lookup
    // time instead of a linear scan of the array on each call.
    stopWordSet = new HashSet<String>(Arrays.asList(ADDTIONAL_STOP_WORDS));

  }

  /**
   * Examples: "foo__12" splits into "foo" and "12", and "12" parses as an int, so the result is
   * true. "foo__the" is true because "the" is in the set. "foo__apple" fails both checks and then
   * the whole string is looked up, which also fails, so it is false. "the" has one piece and is
   * found directly. A null argument throws NullPointerException from split.
   */
  public static boolean isStopWord(String s) {
    // The pattern is a regex, but underscores have no special meaning in it, so it splits on
    // literal double underscores; split drops trailing empty pieces, so "foo__" yields one piece
    // and skips the prefix checks.
    String[] toks = s.split("__");
    if(toks.length > 1)
      {
	// Only the second piece is examined: in "a__b__the" the piece checked is "b", and "the" in
	// third place has no effect. A numeric second piece is enough by itself, so "term__-7" counts
	// as a stop word.
	if(isInteger(toks[1]))
	  return true;
	else if(stopWordSet.contains(toks[1]))
	  return true;
      }
    // No list entry contains a double underscore, so for a token that was split this lookup always
    // returns false and only plain tokens can match here.
    return stopWordSet.contains(s);
  }

  /**
   * Uses Integer.parseInt, so an optional leading minus or plus sign is accepted. Decimals such as
   * "1.5", surrounding spaces, the empty string and values outside the int range such as
   * "3000000000" return false. parseInt throws NumberFormatException for null, which the broad
   * catch also turns into false rather than propagating.
   */
  public static boolean isInteger(String input) {
    try {
      Integer.parseInt(input);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
