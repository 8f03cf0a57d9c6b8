package cn.garnelor.novel.net

/** 后端请求失败时抛出，携带错误提示 */
class NovelApiException(message: String) : Exception(message)
