public final class PageMarks {

    // The frame drawn beside the line where each page mark of a help or about text falls
    public static final int[] frames = new int[] {11, 12, 13, 14};

}
