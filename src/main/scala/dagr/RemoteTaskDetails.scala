package dagr

/** A task the target server hands the connector; its key names the task when its status is reported. */
trait RemoteTaskDetails {
  def taskKey: Vector[AnyRef]
}
