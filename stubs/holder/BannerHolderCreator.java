// Stand-in for the banner library's holder factory: one new holder per banner page.
package holder;

public interface BannerHolderCreator<H> {

    H createHolder();
}
