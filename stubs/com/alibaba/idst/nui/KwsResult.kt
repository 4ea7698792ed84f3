// Stand-in for the vendor's speech SDK and its cloud service (see README): keyword spotting is not offered.
package com.alibaba.idst.nui

class KwsResult
