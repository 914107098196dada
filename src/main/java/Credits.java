/**
 * Static table of credit rows; each inner array begins with an uppercase section heading and lists
 * entries, and some rows put further uppercase headings partway through.
 */
public class Credits {

	public static final String[][] credits = new String[][] {
		{ "GAME/LEVEL DESIGN", "Alan Merrow", "CODE", "Bruno Calder", "Cedric Voss" },             
		{ "2D ARTISTS", "Denis Halloran", "Eric Pommel" },
		{ "QA TEAM", "Frank Gaddis", "Gilles Marchand", "Henri Lacasse"},   
		{ "PRODUCER", "Alan Merrow" },
		{ "PORT TEAM", "CODE", "Ivan Petrow", "PRODUCER", "Jules Ormond" },             
		{ "QA TEAM","Karl Benning", "Leo Fairbank", "Marc Tolliver", "Noel Brandt" }
	};

}
