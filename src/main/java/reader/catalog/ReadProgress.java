/*
 * Plain holder for a reading position: an index, a total, and whether reading has finished.
 */
package reader.catalog;

public class ReadProgress {
    public int index;
    public int total;
    public boolean finished;
    
    public ReadProgress(int index, int total, boolean finished) {
        this.index = index;
        this.total = total;
        this.finished = finished;
    }
}
