/**
 * The spot where a node starts: line, column and round, the order in which result lists are
 * searched.
 */
public interface XMLBlueprintXMLPosition {
  public int getLine();

  public int getLinepos();

  public int getRound();
}
